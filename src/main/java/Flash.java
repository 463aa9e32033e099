import javax.microedition.m3g.Sprite3D;

// A pooled sprite that plays the eight explosion frames of the sprite sheet where something hit.
public final class Flash extends BaseEffect
{
	public Flash(Sprite3D sprite)
	{
		super(sprite, 0);
	}

	public final boolean updateEffect(long now)
	{
		int frame = (int)((now - startTime) * 8L / (endTime - startTime + 1L));
		((Sprite3D)node).setCrop(Math.min(frame, 7) * 32, 0, 32, 32);
		return super.updateEffect(now);
	}
}
