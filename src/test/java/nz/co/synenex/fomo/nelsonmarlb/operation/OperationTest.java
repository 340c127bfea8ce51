/*
 * Exercises the operation framework by driving operations with Step, a test operation that reports
 * one progress value and then waits, checking for interruption, until the test counts down its
 * release latch. Steps and Bucket wrap arrays of Steps as the items of a list or bucket, so the
 * test decides when each child finishes and whether it throws. setUp fetches the shared
 * OperationManager and BackgroundExecutor before each test, and every helper copies them in its
 * constructor. The test thread and the worker threads share state only through latches, volatile
 * fields and synchronized lists. Recorder and awaitTrue let the test observe signals and wait for
 * conditions without hanging.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.OperationException;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinOperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * The life cycle of an operation and of the children of an OperationList and an OperationBucket,
 * on the application's executor and operation manager. Operation, OperationList and
 * OperationBucket are abstract, so each test drives them through a small step whose work the test
 * releases.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationTest {

	/**
	 * Upper bound, in seconds, for awaitRunning and awaitTrue, so a stuck operation fails the test
	 * after ten seconds instead of blocking it.
	 */
	private static final long TIMEOUT_S = 10;

	/**
	 * Null until setUp runs, so a Step, Steps or Bucket must be built inside a test method to pick
	 * up real values.
	 */
	private OperationManager _manager;
	private BackgroundExecutor _executor;

	/**
	 * Runs until released, reporting one progress step on the way, then fails if told to.
	 */
	class Step extends Operation<OperationProgress> {
		/**
		 * Counted down only after the first progress step has been sent, so once awaitRunning
		 * returns, the step is inside doWork and its progress is already dispatched.
		 */
		final CountDownLatch running = new CountDownLatch(1);
		/**
		 * Counting this down before start lets doWork pass straight through to its failure check.
		 */
		final CountDownLatch release = new CountDownLatch(1);
		/**
		 * The same instance is passed to updateProgress, so tests compare received progress by
		 * identity.
		 */
		final PinOperationProgress progress = new PinOperationProgress(2);
		/**
		 * Volatile because the test thread sets it and the worker thread reads it; it is thrown
		 * only after release, so the step is seen running before it fails.
		 */
		volatile Throwable failure = null;
		/**
		 * Set as the first statement of doWork, so false proves that a cancelled or queued step
		 * never began its work.
		 */
		volatile boolean ran = false;

		Step(boolean isStateChanging) {
			super(isStateChanging);
			// Without these flags, cancel() and pause() would be refused; the fixed step in
			// failureAndCancellation clears _isCancelable to test that refusal.
			_isCancelable = true;
			_isPausable = true;
			_operationManager = _manager;
			_defaultExecutor = _executor;
		}

		@Override
		protected void doWork() throws Throwable {
			ran = true;
			progress.setCurrentProgress(1);
			updateProgress(progress);
			running.countDown();
			// Waiting in 5 ms slices lets checkForInterruption run between the waits, which is
			// where a pause blocks the work and a cancel ends it before release.
			while (!release.await(5, TimeUnit.MILLISECONDS)) {
				checkForInterruption();
			}
			if (failure != null) {
				throw failure;
			}
		}

		/**
		 * Fails the test if doWork has not started within TIMEOUT_S.
		 */
		void awaitRunning() throws InterruptedException {
			assertTrue(getClass().getSimpleName() + " did not run", running.await(TIMEOUT_S, TimeUnit.SECONDS));
		}
	}

	/**
	 * Runs the steps in order, each started through resume() as the app's lists do.
	 */
	class Steps extends OperationList {
		final Step[] steps;
		/**
		 * Each item reads this field when asked rather than at construction, so changing it any
		 * time before start applies to every child.
		 */
		boolean isFailureTerminal = true;
		/**
		 * Synchronized because onFailure may be called from a worker thread while the test reads
		 * the list.
		 */
		final List<Operation> failed = Collections.synchronizedList(new ArrayList<Operation>());

		Steps(Step... steps) {
			this.steps = steps;
			_operationManager = _manager;
			_defaultExecutor = _executor;
		}

		@Override
		protected OperationListItem[] getItems() {
			// The children run in the order of the steps array; every item reports that it needs
			// to run.
			OperationListItem[] items = new OperationListItem[steps.length];
			for (int i = 0; i < steps.length; i++) {
				final Step step = steps[i];
				items[i] = new OperationListItem() {
					@Override
					public boolean needsToPerformOperation() {
						return true;
					}

					@Override
					public Operation<OperationProgress> submitOperation() {
						step.resume();
						// The very Step the test holds is returned, so identity checks such as op
						// == a and the state checks see the same object.
						return step;
					}

					@Override
					public boolean isFailureTerminal() {
						return isFailureTerminal;
					}

					@Override
					public void onFailure(Operation op) {
						failed.add(op);
					}
				};
			}
			return items;
		}
	}

	class Bucket extends OperationBucket {
		final Step[] steps;
		/**
		 * Updated by the bucket's own outcome callbacks; with two children one success is
		 * expected, so these count bucket outcomes, not children.
		 */
		int successes = 0;
		int failures = 0;

		Bucket(Step... steps) {
			this.steps = steps;
			_operationManager = _manager;
			_defaultExecutor = _executor;
		}

		@Override
		protected OperationBucketItem[] getItems() {
			OperationBucketItem[] items = new OperationBucketItem[steps.length];
			for (int i = 0; i < steps.length; i++) {
				final Step step = steps[i];
				items[i] = new OperationBucketItem() {
					@Override
					public boolean needsToPerformOperation() {
						return true;
					}

					@Override
					public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
						// Started straight away on the default executor, so every child of the
						// bucket runs at the same time; the listener is not used.
						step.start();
						return step;
					}
				};
			}
			return items;
		}

		@Override
		protected FileListDownloadProgress getInitialDownloadProgress() {
			return null;
		}

		@Override
		protected void onOperationSuccess() {
			successes++;
		}

		@Override
		protected void onOperationFailure() {
			failures++;
		}
	}

	@Before
	public void setUp() {
		_manager = MainApplication.getApplication().getApplicationGraph().get(OperationManager.class);
		_executor = MainApplication.getApplication().getApplicationGraph().get(BackgroundExecutor.class);
	}

	/**
	 * Polls every 5 ms and fails only once the deadline has passed with the condition still false;
	 * a condition that is already true returns before any sleep.
	 */
	static void awaitTrue(String message, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_S * 1000;
		while (!condition.getAsBoolean()) {
			assertTrue(message, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/**
	 * Keeps what a signal of an operation dispatched. Signals hold their handlers weakly, so a test
	 * keeps its recorder until it reads it.
	 */
	static class Recorder<T> implements Signal.Handler<Operation<OperationProgress>> {
		/**
		 * Synchronized because onDispatch may run on whichever thread dispatches the signal.
		 */
		final List<T> seen = Collections.synchronizedList(new ArrayList<T>());
		/**
		 * Turns each dispatched operation into the recorded value, taken at dispatch time; for
		 * example, Operation::getState records the state right after each change.
		 */
		private final Function<Operation<OperationProgress>, T> _what;

		Recorder(Function<Operation<OperationProgress>, T> what) {
			_what = what;
		}

		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			seen.add(_what.apply(operation));
		}
	}

	private static Recorder<OperationState> recordStates(Operation<OperationProgress> operation) {
		// Returned to the caller so the test holds the handler for as long as it reads it.
		Recorder<OperationState> states = new Recorder<OperationState>(Operation::getState);
		operation.getStateChangeSignal().add(states);
		return states;
	}

	@Test
	public void runReportsProgressAndCompletesOnce() throws Exception {
		Step step = new Step(false);
		OperationOwnerDelegate owner = new OperationOwnerDelegate(null);
		step.setOwner(owner);
		Recorder<OperationState> states = recordStates(step);
		Recorder<Object> progress = new Recorder<Object>(Operation::getProgress);
		step.getProgressSignal().add(progress);
		final List<String> ends = Collections.synchronizedList(new ArrayList<String>());
		// List.add returns true, so each dispatch records one true; a list holding a single true
		// means the signal fired exactly once.
		Recorder<Boolean> workDone = new Recorder<Boolean>(op -> ends.add("work done"));
		Recorder<Boolean> removed = new Recorder<Boolean>(op -> ends.add("removed"));
		step.getWorkDoneSignal().add(workDone);
		step.getRemovedSignal().add(removed);

		// Called before start, waitForCompletion throws OperationException instead of blocking.
		try {
			step.waitForCompletion();
			fail("waiting for an operation that was never started must not block");
		} catch (OperationException expected) {
		}

		step.start(_executor);
		step.awaitRunning();
		assertTrue(step.isActive());
		assertSame(step, owner.getCurrentOperations().get(step.getId()));
		assertNotNull(step.getId());
		// Exactly one progress value has arrived here: the one doWork sent before it counted down
		// running.
		assertEquals(Arrays.<Object>asList(step.progress), progress.seen);
		try {
			step.start(_executor);
			fail("an operation starts once");
		} catch (Operation.DoubleStartException expected) {
		}

		step.release.countDown();
		step.waitForCompletion();
		// The list holds one entry per state change, so two entries mean the step went through
		// exactly two transitions.
		assertEquals(Arrays.asList(OperationState.ACTIVE, OperationState.COMPLETED), states.seen);
		// The ends list records that the work-done signal fires before the removed signal.
		assertEquals(Arrays.asList("work done", "removed"), ends);
		assertEquals("each once", Arrays.asList(true), workDone.seen);
		assertEquals("each once", Arrays.asList(true), removed.seen);
		assertNull(step.getThrowable());
		assertTrue(owner.getCurrentOperations().isEmpty());
	}

	@Test
	public void failureAndCancellation() throws Exception {
		// A failure ends the operation FAILED with its throwable.
		Step failing = new Step(false);
		failing.failure = new IllegalStateException("broken");
		// Release comes before start and failure is already set, so the step throws as soon as it
		// runs.
		failing.release.countDown();
		failing.start();
		failing.waitForCompletion();
		assertEquals(OperationState.FAILED, failing.getState());
		assertSame(failing.failure, failing.getThrowable());

		// Cancelled before it starts: done at once, and starting it runs nothing.
		Step unstarted = new Step(false);
		assertTrue(unstarted.cancel());
		unstarted.waitForCompletion();
		// Starting an operation that was already cancelled raises no DoubleStartException and runs
		// no work.
		unstarted.start(_executor);
		assertEquals(OperationState.CANCELLED, unstarted.getState());
		assertFalse(unstarted.ran);
		assertFalse("a done operation cannot be cancelled again", unstarted.cancel());

		// A paused operation waits at its next interruption check; a cancelled one stops there,
		// CANCELLED rather than FAILED.
		Step running = new Step(false);
		Recorder<OperationState> states = recordStates(running);
		running.start(_executor);
		running.awaitRunning();
		assertTrue(running.pause());
		assertEquals(OperationState.PAUSED, running.getState());
		assertTrue(running.resume());
		assertTrue(running.cancel());
		running.waitForCompletion();
		assertEquals(Arrays.asList(OperationState.ACTIVE, OperationState.PAUSED, OperationState.ACTIVE, OperationState.CANCELLED), states.seen);
		assertNull(running.getThrowable());

		// Only a cancelable operation can be cancelled.
		Step fixed = new Step(false);
		// Overrides the true value set by the constructor.
		fixed._isCancelable = false;
		assertFalse(fixed.cancel());
		assertEquals(OperationState.INITIALIZED, fixed.getState());
	}

	@Test
	public void ownerRunsOneStateChangingOperationAtATime() throws Exception {
		OperationOwnerDelegate owner = new OperationOwnerDelegate(null);
		Step first = new Step(true);
		Step second = new Step(true);
		first.setOwner(owner);
		second.setOwner(owner);

		first.start();
		first.awaitRunning();
		assertSame(first, owner.getCurrentStateChangingOperation());
		// Only the owner's current state-changing operation holds a valid key; once that operation
		// finishes, its key is rejected.
		assertTrue(owner.validateKey(first._key));

		// The second waits for the first instead of failing or running beside it.
		second.start();
		// A 200 ms wait that ends false shows the second step has not entered doWork.
		assertFalse(second.running.await(200, TimeUnit.MILLISECONDS));
		assertEquals(OperationState.INITIALIZED, second.getState());

		first.release.countDown();
		second.awaitRunning();
		assertFalse("the finished operation's key is no longer valid", owner.validateKey(first._key));
		assertSame(second, owner.getCurrentStateChangingOperation());
		assertTrue(owner.validateKey(second._key));
		second.release.countDown();
		second.waitForCompletion();
		assertEquals(OperationState.COMPLETED, second.getState());
		assertNull(owner.getCurrentStateChangingOperation());

		// One cancelled while it waits ends without running.
		Step third = new Step(true), fourth = new Step(true);
		third.setOwner(owner);
		fourth.setOwner(owner);
		third.start();
		third.awaitRunning();
		fourth.start();
		// A step still queued behind another state-changing operation can be cancelled; the
		// running operation keeps its slot.
		assertTrue(fourth.cancel());
		fourth.waitForCompletion();
		assertEquals(OperationState.CANCELLED, fourth.getState());
		assertFalse(fourth.ran);
		assertSame(third, owner.getCurrentStateChangingOperation());
		third.release.countDown();
		third.waitForCompletion();
	}

	@Test
	public void listRunsChildrenInTurnAndStopsAtAFailure() throws Exception {
		Step a = new Step(false), b = new Step(false), c = new Step(false);
		b.failure = new IllegalStateException("b failed");
		Steps list = new Steps(a, b, c);
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		Object key = new Object();
		// Each entry is the letter of the child followed by its state name, for example aACTIVE;
		// containsAll is used so that any other entries or their order do not matter.
		list.addOperationChildItemListener(key, (op, state) -> heard.add((op == a ? "a" : op == b ? "b" : "c") + state));
		Recorder<Object> progress = new Recorder<Object>(Operation::getProgress);
		list.getProgressSignal().add(progress);

		list.start();
		a.awaitRunning();
		assertFalse("the next child waits for the current one", b.ran);
		// Polled, because the list may forward the child's progress after the child's running
		// latch has opened.
		awaitTrue("the list shows its current child's progress", () -> progress.seen.contains(a.progress));
		a.release.countDown();
		b.awaitRunning();
		b.release.countDown();
		list.waitForCompletion();

		assertEquals(OperationState.FAILED, list.getState());
		assertSame(b.failure, list.getThrowable());
		// Only b reaches onFailure; a completed, and c never ran.
		assertEquals(Arrays.<Operation>asList(b), list.failed);
		assertFalse(c.ran);
		assertTrue(heard.toString(), heard.containsAll(Arrays.asList("aACTIVE", "aCOMPLETED", "bFAILED")));
		// Listeners are kept by a weak key; this one stays until here.
		list.removeOperationChildItemListener(key);

		// A failure that is not terminal lets the list go on.
		Step d = new Step(false), e = new Step(false);
		d.failure = new IllegalStateException("d failed");
		// Both steps are released before start, so the list runs to its end unattended.
		d.release.countDown();
		e.release.countDown();
		Steps tolerant = new Steps(d, e);
		tolerant.isFailureTerminal = false;
		tolerant.start();
		tolerant.waitForCompletion();
		assertEquals(OperationState.COMPLETED, tolerant.getState());
		// The list ran e even though d failed before it.
		assertEquals(OperationState.COMPLETED, e.getState());

		// Cancelling the list cancels its current child and runs no further one.
		Step f = new Step(false), g = new Step(false);
		Steps cancelled = new Steps(f, g);
		cancelled.start();
		f.awaitRunning();
		assertTrue(cancelled.cancel());
		cancelled.waitForCompletion();
		assertEquals(OperationState.CANCELLED, cancelled.getState());
		// Cancelling the list reached its running child f, which stopped at its interruption
		// check.
		assertEquals(OperationState.CANCELLED, f.getState());
		assertFalse(g.ran);
	}

	@Test
	public void bucketRunsChildrenTogether() throws Exception {
		Step a = new Step(false), b = new Step(false);
		Bucket bucket = new Bucket(a, b);
		bucket.start();
		a.awaitRunning();
		b.awaitRunning();
		a.release.countDown();
		b.release.countDown();
		bucket.waitForCompletion();
		assertEquals(OperationState.COMPLETED, bucket.getState());
		// Two children completed, yet the bucket reports a single success.
		assertEquals(1, bucket.successes);

		// One failed child fails the bucket with its throwable once all children are done.
		Step c = new Step(false), d = new Step(false);
		d.failure = new IllegalStateException("d failed");
		Bucket failing = new Bucket(c, d);
		failing.start();
		d.awaitRunning();
		// d fails while c is still running; the bucket stays unfinished until c ends, so it waits
		// for every child before failing.
		d.release.countDown();
		c.awaitRunning();
		assertFalse(failing.isDone());
		c.release.countDown();
		failing.waitForCompletion();
		assertEquals(OperationState.FAILED, failing.getState());
		assertSame(d.failure, failing.getThrowable());
		assertEquals(1, failing.failures);
		// One failed child gives one failure and no success for the whole bucket.
		assertEquals(0, failing.successes);

		// Cancelling the bucket cancels every running child.
		Step e = new Step(false), f = new Step(false);
		Bucket cancelled = new Bucket(e, f);
		cancelled.start();
		e.awaitRunning();
		f.awaitRunning();
		assertTrue(cancelled.cancel());
		cancelled.waitForCompletion();
		e.waitForCompletion();
		f.waitForCompletion();
		assertEquals(OperationState.CANCELLED, cancelled.getState());
		assertEquals(OperationState.CANCELLED, e.getState());
		assertEquals(OperationState.CANCELLED, f.getState());
	}
}
