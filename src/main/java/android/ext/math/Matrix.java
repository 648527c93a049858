/*
 * Holds a 3x4 affine transform as three rows (x, y, z), each with three linear coefficients and a
 * translation term t. Every operation applies its transform after the one already stored: scale
 * multiplies all twelve entries, translation included, and translate adds to the t column. The
 * rotate methods combine two rows by a plane rotation with angles in radians. apply then maps a
 * point in place.
 */
package android.ext.math;

public class Matrix 
{
	// Members
	
	private float m_xx = 1, m_xy = 0, m_xz = 0, m_xt = 0;
	private float m_yx = 0, m_yy = 1, m_yz = 0, m_yt = 0;
	private float m_zx = 0, m_zy = 0, m_zz = 1, m_zt = 0;
	
	// Methods
	public void scale(float factor)
	{
		m_xx *= factor;
		m_xy *= factor;
		m_xz *= factor;
		m_xt *= factor;
		
		m_yx *= factor;
		m_yy *= factor;
		m_yz *= factor;
		m_yt *= factor;
		
		m_zx *= factor;
		m_zy *= factor;
		m_zz *= factor;
		m_zt *= factor;
	}
	
	public void translate(float x, float y, float z)
	{
		m_xt += x;
		m_yt += y;
		m_zt += z;
	}
	
	/**
	 * The new y and z rows are built in temporaries first because each one reads both old rows;
	 * writing one row before computing the other would mix old and new values.
	 */
	public void rotateX(float angle)
	{
		float ca = (float)Math.cos(angle);
		float sa = (float)Math.sin(angle);
		
		float Nyx = m_yx * ca + m_zx * sa;
		float Nyy = m_yy * ca + m_zy * sa;
		float Nyz = m_yz * ca + m_zz * sa;
		float Nyt = m_yt * ca + m_zt * sa;
		
		float Nzx = m_zx * ca - m_yx * sa;
		float Nzy = m_zy * ca - m_yy * sa;
		float Nzz = m_zz * ca - m_yz * sa;
		float Nzt = m_zt * ca - m_yt * sa;
		
		m_yx = Nyx; m_yy = Nyy; m_yz = Nyz; m_yt = Nyt;
		m_zx = Nzx; m_zy = Nzy; m_zz = Nzz; m_zt = Nzt;
	}

	public void rotateY(float angle)
	{
		float ca = (float)Math.cos(angle);
		float sa = (float)Math.sin(angle);
		
		float Nxx = m_xx * ca - m_zx * sa;
		float Nxy = m_xy * ca - m_zy * sa;
		float Nxz = m_xz * ca - m_zz * sa;
		float Nxt = m_xt * ca - m_zt * sa;
		
		float Nzx = m_zx * ca + m_xx * sa;
		float Nzy = m_zy * ca + m_xy * sa;
		float Nzz = m_zz * ca + m_xz * sa;
		float Nzt = m_zt * ca + m_xt * sa;
		
		m_xx = Nxx; m_xy = Nxy; m_xz = Nxz; m_xt = Nxt;
		m_zx = Nzx; m_zy = Nzy; m_zz = Nzz; m_zt = Nzt;
	}
	
	/**
	 * Example from identity with angle pi/2 (ca 0, sa 1): Nxy becomes -1 and Nyx becomes 1, so
	 * apply maps (1,0,0) to (0,1,0), a counterclockwise turn about z.
	 */
	public void rotateZ(float angle)
	{
		float ca = (float)Math.cos(angle);
		float sa = (float)Math.sin(angle);
		
		float Nxx = m_xx * ca - m_yx * sa;
		float Nxy = m_xy * ca - m_yy * sa;
		float Nxz = m_xz * ca - m_yz * sa;
		float Nxt = m_xt * ca - m_yt * sa;
	
		float Nyx = m_yx * ca + m_xx * sa;
		float Nyy = m_yy * ca + m_xy * sa;
		float Nyz = m_yz * ca + m_xz * sa;
		float Nyt = m_yt * ca + m_xt * sa;
		
		m_xx = Nxx; m_xy = Nxy; m_xz = Nxz; m_xt = Nxt;
		m_yx = Nyx; m_yy = Nyy; m_yz = Nyz; m_yt = Nyt;
	}
	
	/**
	 * p must hold at least three elements, and any beyond the third are left untouched. Copying
	 * the inputs first is required because p[0] is overwritten before p[1] and p[2] are computed.
	 */
	public void apply(float p[])
	{
		float px = p[0];
		float py = p[1];
		float pz = p[2];
		
		p[0] = m_xx * px + m_xy * py + m_xz * pz + m_xt;
		p[1] = m_yx * px + m_yy * py + m_yz * pz + m_yt;
		p[2] = m_zx * px + m_zy * py + m_zz * pz + m_zt;
	}
}
