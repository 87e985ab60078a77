/*
 * Holds a rotation as four floats and does the quaternion arithmetic the orientation code needs:
 * building a turn from a gyroscope rate, composing turns, and blending toward a measurement. No
 * method changes the fields; each returns a new Quaternion, so a shared reference such as a
 * provider's current orientation is never altered in place.
 */
package zennoren.cursorr.mouse.representation;

/**
 * An orientation as a unit quaternion w + xi + yj + zk.
 */
public class Quaternion {
    private float w;
    private float x;
    private float y;
    private float z;

    /**
     * The identity, with w = 1: no rotation. It is also what fromAngularRate and normalized return
     * in their degenerate cases.
     */
    public Quaternion() {
        this(1, 0, 0, 0);
    }

    public Quaternion(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The rotation by |rate| * dt radians about the axis of the angular rate (rad/s).
     */
    public static Quaternion fromAngularRate(float rateX, float rateY, float rateZ, float dt) {
        float magnitude = (float) Math.sqrt(rateX * rateX + rateY * rateY + rateZ * rateZ);
        // A near-zero rate would be divided by below, so no turn is returned instead.
        if (magnitude < 1e-9f) {
            return new Quaternion();
        }
        float halfAngle = magnitude * dt / 2;
        // Dividing by the magnitude turns the rate vector into the unit axis times sin(half).
        // Example: rate (0, 0, π) rad/s with dt 0.5 gives a half angle of π/4, so w ≈ 0.707 and z
        // ≈ 0.707, a 90° turn about z.
        float s = (float) Math.sin(halfAngle) / magnitude;
        return new Quaternion((float) Math.cos(halfAngle), rateX * s, rateY * s, rateZ * s);
    }

    /**
     * this * other: the rotation other applied in this orientation's own frame.
     */
    public Quaternion multiply(Quaternion o) {
        return new Quaternion(
                w * o.w - x * o.x - y * o.y - z * o.z,
                w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w);
    }

    public float dot(Quaternion o) {
        return w * o.w + x * o.x + y * o.y + z * o.z;
    }

    /**
     * this + gain * (other - this), normalized.
     */
    public Quaternion blend(Quaternion o, float gain) {
        // This is linear interpolation followed by normalization, not slerp. The caller must bring
        // o to this side first (dot ≥ 0), or mixing q with -q can cancel toward zero.
        return new Quaternion(w + gain * (o.w - w), x + gain * (o.x - x),
                y + gain * (o.y - y), z + gain * (o.z - z)).normalized();
    }

    public Quaternion negated() {
        return new Quaternion(-w, -x, -y, -z);
    }

    public Quaternion normalized() {
        float n = (float) Math.sqrt(dot(this));
        // A zero quaternion has no direction, so the identity is returned rather than dividing by
        // zero.
        return n == 0 ? new Quaternion() : new Quaternion(w / n, x / n, y / n, z / n);
    }

    public float getW() {
        return w;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
