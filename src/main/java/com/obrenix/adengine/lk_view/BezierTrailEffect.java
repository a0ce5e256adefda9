/*
 * Moves particles along random cubic Bezier paths and shrinks them until they are dropped. On each
 * update, a particle with no duration is given one. A particle at elapsed zero is given a start,
 * an end and two control points. Its elapsed time then advances by the speed, and its rect is
 * placed at the curve point for elapsed divided by duration. The shared Random drives every random
 * choice, and the paint carries a solid blur mask.
 */
package com.obrenix.adengine.lk_view;

import android.graphics.BlurMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class BezierTrailEffect {
	public Paint	paint;
	public Random	random = new Random();

	public BezierTrailEffect() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		MaskFilter mf = new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID);
		paint.setMaskFilter(mf);
	}

	/**
	 * Picks an x offset in [0, range) and sets y to sqrt(range² − x²), so the point lies about
	 * range away from (x, y). For example, range 5 with x offset 3 gives y offset 4. Each sign is
	 * then flipped at random, and a range of zero or less is treated as 1.
	 */
	public final Point randomOffset(int x, int y, int range) {
		if (range <= 0) range = 1;
		int x_range = random.nextInt(range);
		int y_range = (int) Math.sqrt(range * range - x_range * x_range);
		if (!random.nextBoolean()) x_range = 0 - x_range;
		if (!random.nextBoolean()) y_range = 0 - y_range;
		return new Point(x + x_range, y + y_range);
	}

	public void updateParticles(List<Particle> particles, EffectParams val) {
		if (val == null) return;
		for (Iterator<Particle> iterator = particles.iterator(); iterator.hasNext();) {
			Particle particle = iterator.next();
			if (particle.duration == 0) {
				int s = val.distance / 4;
				// The bound is distance/4/4 fourteen times in fifteen, otherwise distance/4, and
				// the +1 keeps the duration at least 1. For example, distance 160 usually gives
				// 1..10 and rarely 1..40.
				particle.duration = random.nextInt(((random.nextInt(15)!=0)?s/4:s)) + 1;
			}
			if (particle.elapsed == 0) {
				// ds caps how far each control point may lie from its anchor, so a larger
				// curveFactor gives flatter curves.
				int ds = (int) (val.distance / val.curveFactor.value);
				particle.start = new Point((int) particle.x, (int) particle.y);
				particle.end = randomOffset(particle.start.x, particle.start.y, (int)particle.duration);
				// 确定随机弧度，左右摇摆
				particle.control1 = randomOffset(particle.start.x, particle.start.y, random.nextInt(ds));
				particle.control2 = randomOffset(particle.end.x, particle.end.y, random.nextInt(ds));
			}
			particle.elapsed += val.speed.value;
			float percnet = particle.elapsed / particle.duration;
			// cubic Bezier: start, control1, control2, end
			Point sp = particle.start;
			Point cp = particle.control1;
			Point cp1 = particle.control2;
			Point ep = particle.end;
			float rest = 1.0f - percnet;
			float tSquared = percnet * percnet;
			float restSquared = rest * rest;
			float restCubed = restSquared * rest;
			float tCubed = tSquared * percnet;
			// Bernstein weights (1−t)³, 3(1−t)²t, 3(1−t)t², t³ are summed per axis. At t = 0.5
			// they are 0.125, 0.375, 0.375, 0.125.
			Point point = new Point((int) (sp.x * restCubed), (int) (restCubed * sp.y));
			float weight1 = restSquared * 3.0f * percnet;
			point.x = (int) (cp.x * weight1 + point.x);
			point.y = (int) (weight1 * cp.y + point.y);
			float weight2 = rest * 3.0f * tSquared;
			point.x = (int) (cp1.x * weight2 + point.x);
			point.y = (int) (weight2 * cp1.y + point.y);
			point.x = (int) (ep.x * tCubed + point.x);
			point.y = (int) (ep.y * tCubed + point.y);
			particle.rect.left = point.x;
			particle.rect.top = point.y;
			if (particle.elapsed <= particle.duration) {
				particle.size -= val.shrinkRate.value;
				particle.remaining -= val.shrinkRate.value;
			} else if (particle.elapsed >= particle.duration) {
				// Zeroing size and remaining makes the check below remove the particle once its
				// path is done.
				particle.elapsed = particle.size = particle.remaining = particle.duration = 0;
			}
			particle.rect.right = point.x + (int) particle.size;
			particle.rect.bottom = point.y + (int) particle.size;
			if (particle.size <= 0 || particle.remaining <= 0) {
				iterator.remove();
			}
		}
	}
}
