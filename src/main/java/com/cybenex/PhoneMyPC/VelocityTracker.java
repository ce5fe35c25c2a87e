/*
 * Averages velocities over the last ten samples kept in a ring buffer. The first add after
 * construction or reset only records a timestamp.
 */
package com.cybenex.PhoneMyPC;

public class VelocityTracker
{
	static final int N = 10;

	float[] _vX = new float[N];
	float[] _vY = new float[N];

	int _cnt = 0;
	long _lastTime = 0;
	boolean _empty = true;

	public void reset()
	{
		_cnt = 0;
		_empty = true;
	}

	public float getVelocityX()
	{
		if(_cnt == 0) return 0.0f;

		int n = (_cnt >= N) ? N : _cnt;
		float res = 0.0f;

		for(int i = 0; i < n; i++)
		{
			res += _vX[i];
		}

		return res / n;
	}

	public float getVelocityY()
	{
		if(_cnt == 0) return 0.0f;

		int n = (_cnt >= N) ? N : _cnt;
		float res = 0.0f;

		for(int i = 0; i < n; i++)
		{
			res += _vY[i];
		}

		return res / n;
	}

	public void add(float dx, float dy)
	{
		long t = System.currentTimeMillis();
		// A sample arriving in the same millisecond as the last one is dropped, which avoids
		// dividing by zero.
		float dt = t - _lastTime;

		if(dt == 0)
		{
			return;
		}

		_lastTime = t;
		add(dx, dy, dt);
	}

	public void add(float dx, float dy, float dt)
	{
		if(_empty)
		{
			_lastTime = System.currentTimeMillis();
			_empty = false;
			return;
		}

		// For example, the eleventh sample has _cnt 10 and overwrites slot 0.
		int idx = (_cnt++ % N);
		// dt is in milliseconds, so dx 5 over dt 50 gives 100 per second.
		_vX[idx] = dx / (dt / 1000.0f);
		_vY[idx] = dy / (dt / 1000.0f);
	}
}
