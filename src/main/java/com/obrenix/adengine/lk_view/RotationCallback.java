/*
 * Sets the target view's rotation to each incoming Float plus that view's rotationOffset.
 */
package com.obrenix.adengine.lk_view;

import com.obrenix.adengine.lk_sdk.interfaces.ValueCallback;

public class RotationCallback implements ValueCallback {
	public final BaseView	target;

	@Override
	public Object apply(Object value) {
		float v = (Float) value;
		target.setRotation(v + target.rotationOffset);
		return null;
	}

	public RotationCallback(BaseView target) {
		this.target = target;
	}
}
