// Stand-in for the host's OpenGL renderer interface, written from the plug-in's calls: render states are
// immutable values, each setter answering a new state. Nothing is drawn by the stand-in.
package com.esri.renderer;

import java.util.EnumSet;
import java.util.Set;

/**
 * Holds render state as immutable values: each setter copies the given state, with null counting
 * as DEFAULT, changes one thing and answers the new state while the given one stays as it was. The
 * clear calls only store their values.
 */
public interface IRenderer {
	enum BlendFunc { ZERO, ONE, SRC_COLOR, ONE_MINUS_SRC_COLOR, DST_COLOR, ONE_MINUS_DST_COLOR, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_ALPHA, ONE_MINUS_DST_ALPHA }

	enum PolygonMode { POINT, LINE, FILL }

	/** How geometry is shaded. */
	enum Mode { M_SHADED, M_WIREFRAME, M_SHADED_WIREFRAME, M_TEXTURED }

	/** Pipeline units that can be switched on and off. */
	enum UnitOn { DEPTH_TEST, DEPTH_WRITE, BLEND, CULL_FACE, LIGHTING }

	enum UnitOff { DEPTH_TEST, DEPTH_WRITE, BLEND, CULL_FACE, LIGHTING }

	interface IImmutableState {
		Set<UnitOn> getUnitsOn();
		BlendFunc getBlendSrc();
		BlendFunc getBlendDst();
		Mode getMode();
		/** The drawing color r, g, b, a (0..1). */
		float[] getColor();
	}

	IImmutableState setBlendOn(IImmutableState state, BlendFunc src, BlendFunc dst);
	IImmutableState setUnitOn(IImmutableState state, UnitOn unit);
	IImmutableState setUnitOff(IImmutableState state, UnitOff unit);
	IImmutableState setUiMode(IImmutableState state, Mode mode);
	IImmutableState setColor(IImmutableState state, float r, float g, float b, float a);

	/** The color and depth the next frame is cleared to. */
	void clearColor(float r, float g, float b, float a);
	void clearDepth(float depth);

	/** The plain renderer: states as values. */
	final class States implements IRenderer {
		private static final class State implements IImmutableState {
			final EnumSet<UnitOn> on;
			final BlendFunc src, dst;
			final Mode mode;
			final float[] color;

			State(EnumSet<UnitOn> on, BlendFunc src, BlendFunc dst, Mode mode, float[] color) {
				this.on = on;
				this.src = src;
				this.dst = dst;
				this.mode = mode;
				this.color = color;
			}

			@Override public Set<UnitOn> getUnitsOn() { return EnumSet.copyOf(on); }
			@Override public BlendFunc getBlendSrc() { return src; }
			@Override public BlendFunc getBlendDst() { return dst; }
			@Override public Mode getMode() { return mode; }
			@Override public float[] getColor() { return color.clone(); }
		}

		/** Depth test and write on, no blending, shaded. */
		public static final IImmutableState DEFAULT = new State(EnumSet.of(UnitOn.DEPTH_TEST, UnitOn.DEPTH_WRITE), BlendFunc.ONE, BlendFunc.ZERO, Mode.M_SHADED, new float[] { 1, 1, 1, 1 });

		private static State s(IImmutableState state) {
			return (State) (state == null ? DEFAULT : state);
		}

		@Override
		public IImmutableState setBlendOn(IImmutableState state, BlendFunc src, BlendFunc dst) {
			final EnumSet<UnitOn> on = EnumSet.copyOf(s(state).on);
			on.add(UnitOn.BLEND);
			return new State(on, src, dst, s(state).mode, s(state).color);
		}

		@Override
		public IImmutableState setUnitOn(IImmutableState state, UnitOn unit) {
			final EnumSet<UnitOn> on = EnumSet.copyOf(s(state).on);
			on.add(unit);
			return new State(on, s(state).src, s(state).dst, s(state).mode, s(state).color);
		}

		@Override
		public IImmutableState setUnitOff(IImmutableState state, UnitOff unit) {
			final EnumSet<UnitOn> on = EnumSet.copyOf(s(state).on);
			on.remove(UnitOn.valueOf(unit.name()));
			return new State(on, s(state).src, s(state).dst, s(state).mode, s(state).color);
		}

		private final float[] clear = { 0, 0, 0, 0, 1 };

		@Override
		public IImmutableState setColor(IImmutableState state, float r, float g, float b, float a) {
			return new State(EnumSet.copyOf(s(state).on), s(state).src, s(state).dst, s(state).mode, new float[] { r, g, b, a });
		}

		@Override
		public void clearColor(float r, float g, float b, float a) {
			clear[0] = r; clear[1] = g; clear[2] = b; clear[3] = a;
		}

		@Override
		public void clearDepth(float depth) {
			clear[4] = depth;
		}

		@Override
		public IImmutableState setUiMode(IImmutableState state, Mode mode) {
			return new State(EnumSet.copyOf(s(state).on), s(state).src, s(state).dst, mode, s(state).color);
		}
	}
}
