/*
 * Converts overlay action models into Runnables: groups become parallel or sequence tasks built
 * recursively from their members, sleep actions become timed waits, open-link actions become link
 * handling on the UI thread, and other overlay actions are handed to a target overlay view.
 * Cancellation travels as CancellationException, thrown by interrupted sleeps and waits and by
 * canceled blocking delegates. Group tasks catch it to end their loops. Members built inside a
 * group get a blocking delegate so the group waits for each action to finish, while a top-level
 * simple action does not wait.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.BaseOverlayAction;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OpenLinkAction;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OverlayAction;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OverlayActionGroup;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.SleepOverlayAction;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.NavigationController;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.ButtonOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.IOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public class OverlayActionTasks {
    private static final DpsLogCategory CATEGORY = DpsLogCategory.OVERLAYS;

    /**
     * Returns null for a null action, for a group whose type is neither PARALLEL nor SEQUENCE, and
     * for any other unmatched class. The instanceof checks run in this order, so an action
     * matching an earlier branch never reaches a later one. forGroup is passed down so nested
     * simple actions know whether to block.
     */
    private static Runnable internalCreateTaskForAction(final CollectionContext context,
            final BaseOverlayAction action, final IOverlayView sender, final String overlayId,
            final OnEventOverlayBinding.Type event, final boolean forGroup) {
        Runnable runnable = null;
        if (action instanceof OverlayActionGroup) {
            final OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                if ((group.actions != null) && (group.actions.size() == 1)) {
                    // A parallel group with a single action runs that action directly
                    final BaseOverlayAction action1 = group.actions.get(0);
                    // forGroup is passed through unchanged, so a single-member parallel group at
                    // top level still yields a non-blocking simple task.
                    runnable = internalCreateTaskForAction(context, action1, sender, overlayId, event, forGroup);
                    // we need to return early and not log unsupported action because it actually
                    // returns supported action nested in the group action
                    return runnable;
                } else {
                    runnable = new ParallelActionTask(context, group, sender, overlayId, event);
                }
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                runnable = new SequenceActionTask(context, group, sender, overlayId, event);
            }
        } else if (action instanceof SleepOverlayAction) {
            final SleepOverlayAction sleepAction = (SleepOverlayAction) action;
            // The sleep lengthens by the loop count instead of repeating. For example, timeInMs
            // 500 with loopCount 3 gives one 1500 ms sleep, and loopCount 0 or below gives 500 ms.
            final int i = (sleepAction.loopCount > 0) ? sleepAction.loopCount : 1;
            runnable = new SleepActionTask(sleepAction.timeInMs * i);
        } else if (action instanceof OpenLinkAction) {
            // The navigation controller is read from the context now, when the task is built, not
            // when it runs.
            runnable = new OpenLinkActionTask((OpenLinkAction) action, sender, overlayId, context.getNavigationController());
        } else if (action instanceof OverlayAction) {
            runnable = new SimpleActionTask((OverlayAction) action, sender, event,
                    context.getOverlayBindingActionService(), forGroup);
        }
        if (runnable == null) {
            // The caller receives null in this case and must check for it before running.
            DpsLog.d(CATEGORY,"Asked to create unsupported action %s",
                    (action != null) ? action.getClass().getName() : "null");
        }
        return runnable;
    }

    public static Runnable createTaskForAction(final CollectionContext context,
            final BaseOverlayAction action, final IOverlayView sender, final String overlayId,
            final OnEventOverlayBinding.Type event) {
        // Top-level entry point. forGroup is false, so a simple action here returns without
        // waiting for its target to finish.
        return internalCreateTaskForAction(context, action, sender, overlayId,
                event, false);
    }

    /**
     * Runs every member task on the background executor in each pass and waits for all of them,
     * so the passes follow one another.
     */
    public static class ParallelActionTask implements Runnable {
        /**
         * Holds only the non-null member tasks, built once in the constructor and reused on every
         * pass.
         */
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        @Inject
        BackgroundExecutor _backgroundExecutor;

        ParallelActionTask(final CollectionContext context,
                                           final OverlayActionGroup group, final IOverlayView sender,
                                           final String overlayId, final OnEventOverlayBinding.Type event) {
            // Injection runs first so _backgroundExecutor is set before run can use it.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;
            for (final BaseOverlayAction action : _group.actions) {
                final Runnable task = internalCreateTaskForAction(context, action, sender,
                        overlayId, event, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats until a CancellationException escapes
                    // runActions, either from a canceled member or an interrupted wait.
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        // A loopCount of 0 runs no pass at all, and loopCount 2 runs two full
                        // passes, each waiting for every member.
                        for (int count = _group.loopCount; count > 0; count--) {
                            runActions();
                        }
                    }
                } catch (final CancellationException e) {
                    // Action has been canceled so exit normally
                }
            }
            DpsLog.d(CATEGORY, "Finished with parallel action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            // One count per member. The wrapper counts down in finally, so the latch still reaches
            // zero when a member throws any exception.
            final CountDownLatch latch = new CountDownLatch(_tasks.size());
            // A fresh flag each pass means a cancellation in one pass is reported only for that
            // pass.
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for (final Runnable task : _tasks) {
                // A CancellationException thrown by a member on the executor thread is recorded
                // and rethrown here once all members have finished.
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (final CancellationException e) {
                            canceled.set(true);
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            }
            try {
                latch.await();
            } catch (final InterruptedException e) {
                // Interrupting the waiting thread ends the group, but members already handed to
                // the executor keep running.
                throw new CancellationException();
            }
            if (canceled.get()) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Runs member tasks one after another on the calling thread, with the same loopCount rules as
     * the parallel group: negative repeats forever, 0 runs nothing, and n runs n passes. A
     * CancellationException from any member skips the remaining members and all later passes.
     */
    private static class SequenceActionTask implements Runnable {
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        SequenceActionTask(final CollectionContext context,
                           final OverlayActionGroup group, final IOverlayView sender,
                           final String overlayId, final OnEventOverlayBinding.Type event) {
            // No injection is needed here because members run on the caller's thread instead of an
            // executor.
            _group = group;
            for (final BaseOverlayAction action : _group.actions) {
                final Runnable task = internalCreateTaskForAction(context, action, sender,
                        overlayId, event, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int count = _group.loopCount; count > 0; count--) {
                            runActions();
                        }
                    }
                } catch (final CancellationException e) {
                    // Action has been canceled so exit normally
                }
            }
            DpsLog.d(CATEGORY, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for (final Runnable task : _tasks) {
                // A simple member built for a group blocks here until its target finishes, so
                // members stay strictly ordered.
                task.run();
            }
        }
    }

    /**
     * Resolves the link URI once at construction, then does all link handling, tracking and
     * dialogs on the UI thread when run.
     */
    public static class OpenLinkActionTask implements Runnable {
        private final Uri _uri;
        private final IOverlayView _sender;
        private final NavigationController _navController;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final String _overlayId;

        @Inject
        FileUtils _fileUtils;
        @Inject
        ThreadUtils _threadUtils;
        @Inject
        SharedResourceUtils _sharedResourceUtils;

        OpenLinkActionTask(final OpenLinkAction action, final IOverlayView sender,
                           final String overlayId, final NavigationController navController) {
            // Injection must come before the URI handling below, which uses _fileUtils and
            // _sharedResourceUtils.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            if (action.uri != null && action.uri.getScheme() == null) {
                // This is a custom uri so it likely points to an asset in the HTMLResources folder
                final DynamicContentContext contentContext = sender.getContentContext();
                final File htmlResRoot = _fileUtils.appendPathToFile(
                        contentContext.getDynamicContent().getRoot().getParentFile(),
                        "HTMLResources");
                final String origHtmlResourcePath = action.uri.getPath().replaceFirst(
                        "HTMLResources", "file://" + htmlResRoot.getAbsolutePath());
                _uri = _sharedResourceUtils.convertSharedResourceUri(
                        contentContext.getDynamicContent(), contentContext.getSharedResources(),
                        Uri.parse(origHtmlResourcePath));
            } else {
                // URIs that already have a scheme, and a null URI, are kept as given.
                _uri = action.uri;
            }
            _sender = sender;
            _navController = navController;
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override
        public void run() {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String scheme = (_uri != null) ? _uri.getScheme() : null;
                    if (scheme == null) {
                        // A null _uri is treated the same as a null scheme.
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                                AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                                AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleGoToUri(_uri);
                    } else {
                        // track all web urls that normally launch external browser
                        if (UriUtils.isHttpUri(_uri)) {
                            ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                                    AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
                        }
                        // The dialog is shown only when the link opens outside the app and
                        // confirmation is requested. openInApp true skips it even if confirmation
                        // is set.
                        if (!_openInApp && _requestConfirmation) {
                            final Activity currentActivity = MainApplication.getCurrentActivity();
                            // With no current activity the link is not opened at all; only an
                            // error is logged.
                            if (currentActivity != null) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(
                                        currentActivity);
                                builder.setTitle(R.string.openExternalLinkDialogTitle);
                                builder.setMessage(R.string.openExternalLinkDialogBody);
                                builder.setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                                openUri();
                                            }
                                        });
                                // A null listener means "No" just dismisses the dialog and nothing
                                // is opened.
                                builder.setNegativeButton(R.string.no, null);
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog"
                                        + " because the currentActivity is null");
                            }
                        } else {
                            openUri();
                        }
                    }
                }
            });
        }

        private void openUri() {
            // The content context is read from the sender when the link opens, not when the task
            // was built.
            _navController.handleUri(_sender.getContentContext(), _uri, _openInApp);
        }
    }

    /**
     * Sleeps on the running thread. An interrupt is turned into CancellationException so enclosing
     * groups stop their loops.
     */
    private static class SleepActionTask implements Runnable {
        private int _timeInMs;

        SleepActionTask(final int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(_timeInMs);
            } catch (final InterruptedException ie) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Hands a plain overlay action to a target view and, when inside a group, waits for that view
     * to report completion.
     */
    private static class SimpleActionTask implements Runnable {
        private final OverlayBindingActionService _bindingService;
        private final OnEventOverlayBinding.Type _event;
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final boolean _forGroup;

        SimpleActionTask(final OverlayAction action,
                         final IOverlayView sender, final OnEventOverlayBinding.Type event,
                         final OverlayBindingActionService bindingService,
                         final boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        @Override
        public void run() {
            // With no resolvable target the task does nothing and returns normally.
            final IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(final IOverlayActionTarget target) {
            final ActionTaskDelegate delegate;
            if (_forGroup) {
                delegate = new BlockingDelegate();
            } else {
                delegate = new NonBlockingDelegate();
            }
            target.executeAction(_action, delegate, _event);
            // The blocking delegate waits until the target calls done or cancel, so a target that
            // calls neither holds the group thread until it is interrupted. The non-blocking
            // delegate returns at once.
            delegate.await();
            if (delegate.isCanceled()) {
                // Only a blocking delegate can report cancellation, so only group members end
                // their group this way.
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            View target;
            // A named target is looked up in the sender's content, which must be an Article. If
            // that lookup fails or finds a view that is not an action target, the result is null
            // with no fallback to the sender. Only without a target id or content context does the
            // sender itself act.
            if (_sender.getContentContext() != null && _action.target != null) {
                target = _bindingService.getOverlayById((Article) _sender.getContentContext().getDynamicContent(),
                        _action.target);
                if (target instanceof IOverlayActionTarget) {
                    return (IOverlayActionTarget) target;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                return (IOverlayActionTarget) _sender;
            }
            return null;
        }
    }

    /**
     * One-shot signal: the first done or cancel releases the waiter, and later calls change
     * nothing because the latch is already at zero.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {
        private final CountDownLatch _doneLatch = new CountDownLatch(1);
        private volatile boolean _canceled = false;

        @Override
        public void done() {
            _doneLatch.countDown();
        }

        @Override
        public void await() {
            try {
                _doneLatch.await();
            } catch (final InterruptedException e) {
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            synchronized(this) {
                // The flag is set before the latch is released, so a thread woken from await sees
                // _canceled as true when it checks isCanceled.
                _canceled = true;
                _doneLatch.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }

    /**
     * Used for top-level actions: it never waits and never reports cancellation, so the invoking
     * thread returns right after executeAction.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void done() {

        }

        @Override
        public void await() {

        }

        @Override
        public void cancel() {

        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * Targets see only the done and cancel methods of ExecutionDelegate, while SimpleActionTask
     * also uses await and isCanceled to wait on and inspect the result.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        void await();

        boolean isCanceled();
    }
}
