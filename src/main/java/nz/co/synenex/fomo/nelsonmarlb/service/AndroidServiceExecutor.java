/*
 * Runs tasks on a bound Android service. While a service instance is held, execute hands each task
 * straight to it; otherwise the task is queued and a bind is started if none is under way. The
 * service runs whatever it receives on a cached thread pool. The executor's entry points are
 * synchronized, so the connecting flag and the queue are read and updated under one lock.
 */
package nz.co.synenex.fomo.nelsonmarlb.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An Android services implementation of {@link Executor}. Tasks are queued until the background
 * service is bound and then handed to it.
 */
public final class AndroidServiceExecutor implements Executor
{
	private Context _context;
	private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
	private AndroidService _service;
	private Set<Runnable> _runningTasks;
	private boolean _connecting;

	private ServiceConnection _serviceConnection;

	@Override
	public synchronized void execute(final Runnable runnable)
	{
		if (_service != null)
		{
			_runningTasks.add(runnable);
			_service.execute(runnable);
		}
		else
		{
			_queue.add(runnable);

			// The connecting flag stops a burst of calls made before binding finishes from issuing
			// more than one bindService request.
			if (!_connecting)
			{
				connectToAndroidService();
			}
		}
	}

	private synchronized void connectToAndroidService()
	{
		if (_service == null)
		{
			// BIND_AUTO_CREATE creates the service if needed. A false return throws before the
			// connecting flag is set, so a later execute tries to bind again.
			if (!_context.bindService(new Intent(_context, AndroidService.class), _serviceConnection,
					Context.BIND_AUTO_CREATE))
			{
				throw new IllegalStateException("Unable to bind to background service!");
			}

			_connecting = true;
		}
	}

	public static final class AndroidService extends Service
	{
		private Binder _binder;

		/**
		 * A cached pool creates threads on demand, so tasks handed in may run concurrently rather
		 * than in order.
		 */
		private Executor _executor = Executors.newCachedThreadPool();

		public class Binder extends android.os.Binder
		{

		}

		@Override
		public IBinder onBind(final Intent intent)
		{
			return _binder;
		}

		public void execute(final Runnable command)
		{
			_executor.execute(command);
		}
	}
}
