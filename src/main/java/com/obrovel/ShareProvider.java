/*
 * FileProvider subclass with no added behaviour, usable under its own class name.
 */
package com.obrovel;

import androidx.core.content.FileProvider;

public class ShareProvider extends FileProvider {
}
