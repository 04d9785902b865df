/*
 * Simulates up to 125 particles stored column-wise in parallel arrays, packed into indices 0 to
 * count-1. spawn appends particles; update moves each one from its start to its end point and
 * blends its colour over its lifetime after any start delay, fires bursts when some kinds expire,
 * and removes particles whose fade time has run out. draw renders live particles as sprite frames,
 * small rectangles or single pixels. load must run before draw, since it creates the sprite and
 * rectangle used there.
 */
package unnamed;

import java.io.IOException;

public final class ParticleSystem
{
    private int count;
    private byte[] kind;
    private short[] startX;
    private short[] endX;
    private short[] x;
    private short[] startY;
    private short[] endY;
    private short[] y;
    private int[] startColor;
    private int[] endColor;
    private int[] color;
    /**
     * Time lived so far in update's dt units, clamped at lifetime.
     */
    private short[] age;
    private short[] lifetime;
    /**
     * Time left before the particle starts ageing; while positive it is not drawn.
     */
    private short[] delay;
    /**
     * Time a particle lingers after reaching its lifetime before it is removed.
     */
    private short[] fadeTime;
    /**
     * Sprite animation index, or negative for a plain coloured pixel or rectangle whose colour is
     * blended in update.
     */
    private byte[] shape;
    private Rect rect;
    private Sprite image;

    /**
     * Copies the last particle into the freed slot, so removal is constant time but changes order;
     * the caller must look at the same index again.
     */
    private void removeAt(int index)
    {
        if (index != count - 1)
        {
            kind[index] = kind[count - 1];
            startX[index] = startX[count - 1];
            endX[index] = endX[count - 1];
            x[index] = x[count - 1];
            startY[index] = startY[count - 1];
            endY[index] = endY[count - 1];
            y[index] = y[count - 1];
            startColor[index] = startColor[count - 1];
            endColor[index] = endColor[count - 1];
            color[index] = color[count - 1];
            age[index] = age[count - 1];
            lifetime[index] = lifetime[count - 1];
            delay[index] = delay[count - 1];
            fadeTime[index] = fadeTime[count - 1];
            shape[index] = shape[count - 1];
        }
        count -= 1;
    }

    /**
     * Returns true while any particle exists, delayed ones included.
     */
    public final boolean draw(Surface g)
    {
        for (int i = 0; i < count; i++)
        {
            if (delay[i] <= 0)
            {
                if (shape[i] >= 0)
                {
                    image.setAnimation(shape[i], 0);
                    if (kind[i] == 8)
                    {
                        // Kind 8 holds frame 0 until only one animation length of life remains,
                        // then plays so the animation ends with the lifetime: length 300, lifetime
                        // 1000, age 800 gives frame time 100.
                        if (lifetime[i] - age[i] <= image.getAnimationLength())
                            image.setFrameTime(image.getAnimationLength() - (lifetime[i] - age[i]));
                        else
                            image.setFrameTime(0);
                    }
                    else
                    {
                        image.setFrameTime(age[i]);
                    }
                    image.draw(g, x[i] - (image.getWidth() >> 1),
                            y[i] - (image.getHeight() >> 1));
                }
                else if (kind[i] == 7)
                {
                    // The rectangle gets a fresh random 1-3 px size on every draw, so it flickers.
                    rect.set(x[i], y[i], Util.random(3) + 1,
                            Util.random(3) + 1);
                    g.fillRect(rect, color[i]);
                }
                else
                {
                    g.plot(x[i], y[i], color[i]);
                }
            }
        }

        if (count > 0)
            return true;
        return false;
    }

    public final void spawn(int quantity, int x0, int y0, int x1, int y1,
                            int colour0, int colour1, int life, int type,
                            int aShape, int delay, int fadeTime)
    {
        // Clamped to free slots: with 120 live, a request for 10 adds 5. Lifetimes under 1 are
        // refused, which keeps update's division by lifetime nonzero.
        if (quantity > 125 - count)
            quantity = 125 - count;
        if (life < 1)
            return;
        for (int i = 0; i < quantity; i++)
        {
            kind[count] = (byte)type;
            startX[count] = (short)x0;
            endX[count] = (short)x1;
            this.x[count] = (short)x0;
            startY[count] = (short)y0;
            endY[count] = (short)y1;
            this.y[count] = (short)y0;
            startColor[count] = colour0;
            endColor[count] = colour1;
            color[count] = colour0;
            age[count] = 0;
            lifetime[count] = (short)life;
            this.delay[count] = (short)delay;
            this.fadeTime[count] = (short)fadeTime;
            shape[count] = (byte)aShape;
            count += 1;
        }
    }

    public final void spawnWithDelay(int quantity, int x0, int y0, int x1, int y1,
                                     int colour0, int colour1, int life, int type,
                                     int shape, int delay)
    {
        spawn(quantity, x0, y0, x1, y1, colour0, colour1, life,
                                type, shape, delay, 0);
    }

    public final void spawn(int quantity, int x0, int y0, int x1, int y1,
                            int colour0, int colour1, int life, int type, int shape)
    {
        spawn(quantity, x0, y0, x1, y1, colour0, colour1, life,
                                type, shape, 0, 0);
    }

    public final void clear()
    {
        count = 0;
    }

    public final void load() throws IOException
    {
        rect = new Rect();
        image = Util.loadSprite(3328, -1, 3329, false);
    }

    public final void update(int dt) throws IOException
    {
        for (int i = 0; i < count; i++)
        {
            int dt2 = dt;

            // Linear interpolation by age: start 0, end 100, lifetime 1000, age 250 gives 25. The
            // position uses the age from before this step's advance.
            x[i] = (short)((startX[i] * (lifetime[i] - age[i]) +
                            endX[i] * age[i]) / lifetime[i]);
            y[i] = (short)((startY[i] * (lifetime[i] - age[i]) +
                            endY[i] * age[i]) / lifetime[i]);

            // Kinds 2 and 3 add a downward offset growing with the square of age, kind 4 an upward
            // one; at age 1000 kind 2 adds 32*1000000/1000000 = 32 px.
            if (kind[i] == 2)
                y[i] += 32 * (age[i] * age[i]) / 1000000;

            if (kind[i] == 3)
                y[i] += 64 * (age[i] * age[i]) / 1000000;

            if (kind[i] == 4)
                y[i] -= 32 * (age[i] * age[i]) / 1000000;

            if (shape[i] < 0)
            {
                // Each colour channel is blended separately with the same age weights as the
                // position.
                int r = ((startColor[i] >> 16) * (lifetime[i] - age[i]) +
                         (endColor[i] >> 16) * age[i]) / lifetime[i];
                int g = ((startColor[i] >> 8 & 255) *
                         (lifetime[i] - age[i]) + (endColor[i] >> 8 & 255) *
                         age[i]) /lifetime[i];
                int b = ((startColor[i] & 255) * (lifetime[i] - age[i]) +
                         (endColor[i] & 255) * age[i]) / lifetime[i];
                color[i] = (r << 16 | g << 8 | b);
            }

            // Kind 6 leaves one kind-7 spark with lifetime 250 beside it on every update;
            // particles appended here lie past i and are updated in this same pass, since the loop
            // re-reads count.
            if (kind[i] == 6)
                spawn(1, x[i], y[i], x[i] + Util.random(16) - 8,
                        y[i] + Util.random(16) - 8, 16776960, 16750899,
                                250, 7, -1, 0, 0);

            // The delay absorbs dt first and only the excess ages the particle: delay 30 with dt
            // 50 leaves 20 for ageing.
            if (delay[i] > 0)
            {
                delay[i] -= dt2;
                if (delay[i] < 0)
                {
                    dt2 = -delay[i];
                    delay[i] = 0;
                }
                else
                {
                    dt2 = 0;
                }
            }
            if ((dt2 > 0) && (age[i] < lifetime[i]))
            {
                age[i] += dt2;
                // On expiry kind 6 bursts into up to 69 particles (50 falling sprites whose shapes
                // come from one random pick, 15 rectangles, 4 sprites of shape 23) and kind 8 into
                // up to 40; spawn caps them at the free slots.
                if (age[i] >= lifetime[i])
                {
                    if (kind[i] == 6)
                    {
                        int type = Util.random(6);
                        for (int j = 0; j < 50; j++)
                            spawn(1, x[i], y[i], x[i] + Util.random(128) - 64,
                                    y[i] - Util.random(64) - 32, 0, 0, 1500,
                                    2, type == 5 ? 13 + Util.random(10) : 13 + 2 * type +
                                    Util.random(2), 0, 0);

                        for (int j = 0; j < 15; j++)
                            spawn(1, x[i], y[i], x[i] + Util.random(64) - 32,
                                    y[i] + Util.random(64) - 32, 16777215,
                                    16777215, 1000, 7, -1, 0, 0);

                        for (int j = 0; j < 4; j++)
                            spawn(1, x[i], y[i], x[i] + Util.random(32) - 16,
                                    y[i] + Util.random(32) - 16, 16777215,
                                    16777215, 700, 0, 23, 0, 0);

                    }
                    else if (kind[i] == 8)
                    {
                        for (int j = 0; j < 8; j++)
                            spawn(1, x[i], y[i], x[i] + Util.random(256) - 128,
                                    y[i] - Util.random(128) - 64, 0, 0, 2000,
                                    3, 0 + Util.random(7), 0, 0);

                        for (int j = 0; j < 32; j++)
                        {
                            spawn(1, x[i], y[i], x[i] + Util.random(64) - 32,
                                    y[i] + Util.random(64) - 32, 16776960,
                                    16776960, 750, 7, -1, 0, 0);
                        }
                    }
                    // Time past the lifetime carries into the fade, and age is clamped so the
                    // interpolation stays on the end point.
                    dt2 = age[i] - lifetime[i];
                    age[i] = lifetime[i];
                }
                else
                {
                    dt2 = 0;
                }
            }
            // A particle that was already expired on entry skips ageing, so the whole dt comes off
            // its fade time.
            if ((dt2 > 0) && (age[i] >= lifetime[i]))
                fadeTime[i] -= dt2;
            if ((age[i] >= lifetime[i]) && (fadeTime[i] <= 0))
            {
                removeAt(i);
                // Step back so the particle moved in by removeAt is processed too.
                i--;
            }
        }
    }

    public ParticleSystem(Game game)
    {
        kind = new byte[125];
        startX = new short[125];
        endX = new short[125];
        x = new short[125];
        startY = new short[125];
        endY = new short[125];
        y = new short[125];
        startColor = new int[125];
        endColor = new int[125];
        color = new int[125];
        age = new short[125];
        lifetime = new short[125];
        delay = new short[125];
        fadeTime = new short[125];
        shape = new byte[125];
        clear();
    }
}
