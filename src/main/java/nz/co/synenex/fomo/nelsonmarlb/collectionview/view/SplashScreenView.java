/*
 * Full-screen loading overlay that shows a title, a progress wheel, a circular thumbnail, a
 * progress text and a retry button while an Operation runs. setOperation, called on the main
 * thread, attaches listeners to the operation. Those listeners hop to the UI thread and turn
 * pause, resume, failure, completion and cancellation into progress text, retry-button visibility
 * and accessibility announcements. postConstruct runs lazily from setOperation or onLayout to find
 * the child views and apply loading-style chrome. onLayout centres the wheel, image and retry
 * button, stacks the other children above and below, and then starts a one-time thumbnail load on
 * the background executor that finishes with Glide on the UI thread. animate hides the overlay
 * with one of three fade or reveal animations.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeTextView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnDoubleTapListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsGlideUrl;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationChildItemListener;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.ModelObjectException;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.SearchRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.CalledFromWrongThreadException;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Lays out its own children in onLayout, so it relies on child order in the inflated layout: views
 * before the progress wheel go above it, and views after the retry button go below it.
 */
public class SplashScreenView extends ViewGroup implements HasOnDoubleTapListener, HasOnGestureListener
{
    /**
     * Every case ends by setting the view GONE once its animation finishes normally;
     * REVEAL_AND_HIDE does this through TWO_STAGE_FADE_AND_HIDE below Lollipop.
     */
    public enum AnimationType
    {
        REVEAL_AND_HIDE,
        FADE_AND_HIDE,
        TWO_STAGE_FADE_AND_HIDE,
    }

    /**
     * The five injected fields are package-private so the generated adapter can assign them; the
     * constructor fills them before any other method runs.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * This must be an Activity, because showPreviewHintDialog and loadImage cast it to Activity.
     */
    private Context _context;

    /**
     * These stay null until postConstruct finds them, so setTitle and the operation handlers must
     * not run before postConstruct.
     */
    private ChromeTextView _operationProgressView = null;
    private ChromeTextView _titleView = null;
    private OperationProgressWheel _progressWheel = null;
    private CircularImageView _imageView = null;
    private TextView _downloadThrowableView = null;
    private InvalidateLifecycleButton _retryButton = null;
    private AlertDialog _previewHintDialog = null;

    private ContentElement _contentElement = null;
    /**
     * compareAndSet in loadImage flips this once, so the thumbnail is requested a single time even
     * though onLayout runs repeatedly; nothing here resets it.
     */
    private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);
    private boolean _hasPostConstructed = false;
    private Operation _operation = null;
    private Map<OperationState, String> _operationStateTextMap = null;
    /**
     * Holds the last message read out for accessibility, so the same failure text is not announced
     * twice in a row; a retry click clears it.
     */
    private String _previousAccessibilityMessage = null;

    /**
     * Set on FAILED and cleared by setOperation; while it is true, pause or resume events from
     * child operations cannot overwrite the error text.
     */
    private boolean _hasOperationFailed = false;

    /**
     * Holds the child operations that are currently paused, and is changed only on the UI thread.
     * If two children pause and one resumes, the set still has one entry, so the paused text
     * stays; when the second resumes, the ACTIVE text is shown.
     */
    private final Set<Operation> _pausedOperations = new HashSet<Operation>();

    /**
     * Only onDown is overridden, and it returns true for every down event; the same object is
     * handed out as both gesture and double-tap listener.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }
    };

    /**
     * Registered on OperationList or OperationBucket operations in setOperation; it may be called
     * off the UI thread, so all work is posted to it. States other than PAUSED and ACTIVE are
     * ignored.
     */
    private final OperationChildItemListener _operationChildItemStateListener = new OperationChildItemListener()
    {
        @Override
        public void onOperationChildItemStateChange(final Operation<OperationProgress> operation, final OperationState state)
        {
            // Only pausing and resuming child operations affect the progress message
            switch (state)
            {
            case PAUSED:
            case ACTIVE:
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A pause always updates the text, but a resume does so only after every
                        // paused child has resumed.
                        if (state == OperationState.PAUSED)
                        {
                            _pausedOperations.add(operation);
                        }
                        else
                        {
                            _pausedOperations.remove(operation);
                            if (!_pausedOperations.isEmpty())
                            {
                                return;
                            }
                        }

                        if (_operationStateTextMap != null && !_hasOperationFailed)
                        {
                            setProgressMessage(_operationStateTextMap.get(state), false);
                        }
                    }
                });
            }
        }
    };

    /**
     * Attached to the progress wheel in setOperation; percentage updates are not used.
     */
    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback()
    {
        @Override
        public void onProgressUpdate(float progressPercentage)
        {
        }

        @Override
        public void onStartedDrawingDeterminateProgress()
        {
            // The progress text is only shown once determinate progress is drawn
            _operationProgressView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs when the operation's removed signal fires, and setOperation also calls it directly to
     * show the current state. Only FAILED, COMPLETED and CANCELLED change the UI.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final OperationState state = operation.getState();
                    switch (state)
                    {
                    case FAILED:
                        // This flag blocks later pause/resume text from hiding the error message
                        // set below.
                        _hasOperationFailed = true;
                        _operationProgressView.setVisibility(View.VISIBLE);
                        // An indeterminate wheel is hidden on failure, but a determinate one stays
                        // visible.
                        if (!_progressWheel.isDeterminate())
                        {
                            _progressWheel.setVisibility(View.INVISIBLE);
                        }
                        _retryButton.setVisibility(View.VISIBLE);
                        _imageView.setHightlightEnabled(true);

                        // Only the first matching branch applies. Failure messages are passed with
                        // announce set to true so screen readers hear them, while completion and
                        // cancellation text is not announced.
                        final Throwable throwable = operation.getThrowable();
                        if (throwable instanceof UnknownHostException)
                        {
                            setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                        }
                        else if (throwable instanceof DistributionException)
                        {
                            final DistributionException exception = (DistributionException) throwable;

                            // The preview hint dialog is shown in addition to the progress message
                            // set just below.
                            if (isErrorFromNonExistingPreviewPublication(exception))
                            {
                                showPreviewHintDialog();
                            }

                            if (exception.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
                            {
                                setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                            }
                            else
                            {
                                setProgressMessage(exception.getUserFacingErrorMessage(), true);
                            }
                        }
                        else if (throwable instanceof ModelObjectException
                                 && operation instanceof SearchRefreshOperation)
                        {
                            setProgressMessage(((ModelObjectException) throwable).getUserFacingErrorMessage(), true);
                            // No retry is offered for this failure, so the button and the image
                            // highlight shown above are turned off again.
                            _retryButton.setVisibility(View.INVISIBLE);
                            _imageView.setHightlightEnabled(false);
                        }
                        else
                        {
                            setProgressMessage(MainApplication.getResourceString(R.string.download_failed), true);
                        }
                        break;
                    case COMPLETED:
                    case CANCELLED:
                        // Neither of these messages is announced for accessibility.
                        if (_operationStateTextMap != null)
                        {
                            setProgressMessage(_operationStateTextMap.get(state), false);
                        }
                    }
                }
            });
        }
    };

    /**
     * This is the constructor used for XML inflation; it injects fields here so they are ready
     * before postConstruct or setOperation.
     */
    public SplashScreenView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
    }

    /**
     * Runs its body only once. It needs the children to be inflated already, because it finds them
     * by id. backgroundOpacity goes through setAlpha, so it fades the whole overlay, children
     * included.
     */
    public void postConstruct()
    {
        if (!_hasPostConstructed)
        {
            final ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
            if (ccsd != null)
            {
                if (ccsd.backgroundColor != null)
                {
                    setBackgroundColor(ccsd.backgroundColor);
                }

                if (ccsd.backgroundOpacity != null)
                {
                    setAlpha(ccsd.backgroundOpacity);
                }
            }
            // Each cast requires the layout to use that view type for the id, or a
            // ClassCastException is thrown.
            _titleView = (ChromeTextView) dpsFindViewById(R.id.splash_screen_title);
            _progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.splash_screen_progress_wheel);
            _imageView = (CircularImageView) dpsFindViewById(R.id.splash_screen_circular_image_view);
            _operationProgressView = (ChromeTextView) dpsFindViewById(R.id.splash_screen_operation_progress);
            _operationProgressView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);

            // Registering these views lets chrome customization style them as the loading style.
            _chromeCustomization.registerViews(ChromeViewType.LOADING_STYLE,
                                               _titleView,
                                               _progressWheel,
                                               _operationProgressView);

            _retryButton = (InvalidateLifecycleButton) dpsFindViewById(R.id.splash_screen_retry_button);
            // Use the customized retry drawable if one is configured
            final Drawable customRetry = _chromeCustomization.getCustomDrawable(ChromeViewType.LOADING_STYLE,
                                                                                R.drawable.loading_retry,
                                                                                false);
            if (customRetry != null)
            {
                _retryButton.setImageDrawable(customRetry);
            }
            // This listener only clears the last announced message, so the next failure is read
            // out again even if its text is unchanged.
            _retryButton.addOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    _previousAccessibilityMessage = null;
                }
            });

            _hasPostConstructed = true;
        }
    }

    /**
     * Every child lookup in postConstruct goes through this one method.
     */
    View dpsFindViewById(final int id)
    {
        return findViewById(id);
    }

    public void setTitle(final String title)
    {
        _titleView.setText(title);
    }

    /**
     * loadImage reads this on the next layout. Because the once-flag is claimed only when an
     * Article with a thumbnail href is present, setting the element after earlier layouts still
     * loads the image.
     */
    public void setContentElement(final ContentElement contentElement)
    {
        _contentElement = contentElement;
    }

    public void setThrowable(final Throwable throwable)
    {
    }

    /**
     * @param operationStateTextMap
     *            Messages shown when the Operation reaches a particular state. If a state is not in this map, the
     *            progress text will remain unchanged.
     */
    public void setOperation(final Operation operation, final Map<OperationState, String> operationStateTextMap)
    {
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must set Operation from main thread.");
        }

        // The child views must exist before the reset and the handler call below touch them.
        postConstruct();

        _operationStateTextMap = operationStateTextMap;
        _hasOperationFailed = false;
        _pausedOperations.clear();

        if (_operation != null)
        {
            if (_operation instanceof OperationList)
            {
                ((OperationList) _operation).removeOperationChildItemListener(this);
            }
            else if (_operation instanceof OperationBucket)
            {
                ((OperationBucket) _operation).removeOperationChildItemListener(this);
            }

            _operation.getRemovedSignal().remove(_operationRemovedHandler);
        }

        _operation = operation;

        if (_operation != null)
        {
            // Reset to the initial state: progress wheel shown, retry button hidden.
            setProgressMessage(null, false);
            _progressWheel.setVisibility(View.VISIBLE);
            _retryButton.setVisibility(View.INVISIBLE);
            _imageView.setHightlightEnabled(false);

            // Only list and bucket operations report child pause and resume events; every other
            // operation reports to this view only through its removed signal.
            if (_operation instanceof OperationList)
            {
                ((OperationList) _operation).addOperationChildItemListener(this,
                                                                                              _operationChildItemStateListener);
            }
            else if (_operation instanceof OperationBucket)
            {
                ((OperationBucket) _operation).addOperationChildItemListener(this,
                                                                                                 _operationChildItemStateListener);
            }

            _operation.getRemovedSignal().add(_operationRemovedHandler);

            // Apply the operation's current state right away
            _operationRemovedHandler.onDispatch(_operation);
        }

        // Runs even for a null operation, so the wheel is always told about the current operation.
        _progressWheel.setCallback(_progressCallback);
        _progressWheel.setOperation(_operation);
    }

    /**
     * Skips setText when the text already shows the message; null always clears it. An
     * announcement needs all three: announce set to true, a non-null message, and a message that
     * differs from the last one announced. For example, if "No internet" is announced, then
     * cleared, then set again, it is not announced the second time unless a retry click has reset
     * the last announced message.
     */
    private void setProgressMessage(final String message, final boolean announceForAccessibility)
    {
        if (message == null || !message.equals(_operationProgressView.getText()))
        {
            _operationProgressView.setText(message);
            if (message != null && announceForAccessibility && !message.equals(_previousAccessibilityMessage))
            {
                _previousAccessibilityMessage = message;
                _operationProgressView.announceForAccessibility(message);
            }
        }
    }

    /**
     * Both gesture getters return the same listener instance.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    /**
     * This overload takes an argument and does not replace View.animate(). NewApi is suppressed
     * because the circular reveal call is guarded by the SDK check below.
     */
    @SuppressLint("NewApi")
    public void animate(final AnimationType type)
    {
        switch (type)
        {
        case REVEAL_AND_HIDE:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // The reveal starts at the view's centre with half its larger dimension as radius
                // and shrinks to 0; for a 1080x1920 view, the starting radius is 960.
                final int revealRadius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;
                final Animator animator = ViewAnimationUtils.createCircularReveal(this,
                                                                                  getMeasuredWidth() / 2,
                                                                                  getMeasuredHeight() / 2,
                                                                                  revealRadius,
                                                                                  0);
                animator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(final Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        setVisibility(GONE);
                    }
                });
                animator.start();
            }
            else
            {
                // Do two stage for older platforms
                animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
            }
            break;
        case FADE_AND_HIDE:
            // Fades the whole view from alpha 1 to 0 over 150 ms, whatever alpha postConstruct
            // set. The alpha is left at 0 after GONE, so it must be restored before the view is
            // shown again.
            final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this,
                    ALPHA,
                    new float[]
                    { 1.0f, 0.0f });
            objectAnimator.setDuration(150L);
            objectAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(final Animator animation)
                {
                    setVisibility(GONE);
                }
            });
            objectAnimator.start();
            break;
        case TWO_STAGE_FADE_AND_HIDE:
            // The first stage fades only the children, over 150 ms; the second stage then fades
            // the whole view for another 150 ms, about 300 ms in total. The children's alpha is
            // left at 0.
            final ValueAnimator contentFadeOut = ValueAnimator.ofFloat(1, 0);
            contentFadeOut.setDuration(150L);
            contentFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation)
                {
                    final float alpha = (Float) animation.getAnimatedValue();
                    for (int i = 0; i < getChildCount(); i++)
                    {
                        final View child = getChildAt(i);
                        child.setAlpha(alpha);
                    }
                }
            });

            contentFadeOut.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(final Animator animation)
                {
                    // Nothing here
                }

                @Override
                public void onAnimationEnd(final Animator animation)
                {
                    // Starting the second stage only on a normal end means a cancelled first stage
                    // leaves the view visible with faded children.
                    animate(AnimationType.FADE_AND_HIDE);
                }

                @Override
                public void onAnimationCancel(final Animator animation)
                {
                    // Don't do anything here.
                }

                @Override
                public void onAnimationRepeat(final Animator animation)
                {
                    // This animation never repeats
                }
            });
            contentFadeOut.start();
            break;
        default:
            break;
        }
    }

    /**
     * Children get MarginLayoutParams, which onLayout needs when it casts their params to read the
     * top and bottom margins.
     */
    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs)
    {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * The overlay always takes the full size of both specs, whatever their mode. A child with
     * MATCH_PARENT is measured AT_MOST the parent size, WRAP_CONTENT is UNSPECIFIED, and a fixed
     * size is EXACTLY that size. For example, width 200 gives EXACTLY 200, and MATCH_PARENT on a
     * 1080-wide overlay gives AT_MOST 1080. Margins are not subtracted here.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE)
            {
                continue;
            }
            final LayoutParams params = child.getLayoutParams();

            final int childWidth = params.width == LayoutParams.MATCH_PARENT ? width : params.width;
            final int childHeight = params.height == LayoutParams.MATCH_PARENT ? height : params.height;
            final int childWidthMode = params.width == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST
                    : params.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED
                            : MeasureSpec.EXACTLY;
            final int childHeightMode = params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST
                    : params.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED
                            : MeasureSpec.EXACTLY;

            child.measure(MeasureSpec.makeMeasureSpec(childWidth, childWidthMode),
                          MeasureSpec.makeMeasureSpec(childHeight, childHeightMode));
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        // postConstruct is needed here because the layout code below uses the child view fields it
        // sets.
        if (!_hasPostConstructed)
        {
            postConstruct();
        }

        // All children are centered horizontally; the others stack above and below the progress wheel
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        int childWidth = _progressWheel.getMeasuredWidth();
        int childHeight = _progressWheel.getMeasuredHeight();
        // The division is integer, so centers round down: (1081-100)/2 = 490.
        int left = (width - childWidth) / 2;
        int top = (height - childHeight) / 2;
        int bottom = top + childHeight;
        _progressWheel.layout(left, top, left + childWidth, bottom);

        childWidth = _imageView.getMeasuredWidth();
        childHeight = _imageView.getMeasuredHeight();
        left = (width - childWidth) / 2;
        final int imageViewTop = (height - childHeight) / 2;
        final int imageViewBottom = imageViewTop + childHeight;
        _imageView.layout(left, imageViewTop, left + childWidth, imageViewBottom);

        // The retry button's padding is added on top of its measured size, so its bounds are
        // larger than the size it measured.
        childWidth = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft() + _retryButton.getPaddingRight();
        childHeight = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop()
                + _retryButton.getPaddingBottom();
        left = (width - childWidth) / 2;
        // The wheel, image and retry button are all centred on the same point and overlap. `top`
        // and `bottom` still hold the wheel's edges, which anchor the stacking loops below.
        final int retryButtonTop = (height - childHeight) / 2;
        final int retryButtonBottom = retryButtonTop + childHeight;
        _retryButton.layout(left, retryButtonTop, left + childWidth, retryButtonBottom);

        // Lay out bottom to top
        for (int i = indexOfChild(_progressWheel) - 1; i >= 0; i--)
        {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE)
            {
                continue;
            }

            final MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();

            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();

            left = (width - childWidth) / 2;
            // The bottom margin is added to the child's own height rather than used as a gap. For
            // a 40-high child with bottomMargin 10 above a wheel whose top is 900, the child is
            // laid out from 850 to 900 at 50 px tall.
            childHeight += params.bottomMargin;
            top -= childHeight;
            child.layout(left, top, left + childWidth, top + childHeight);
        }

        // Stacking below starts at the wheel's bottom, not the retry button's. Children between
        // the wheel and the retry button in child order are not placed by either loop.
        for (int i = indexOfChild(_retryButton) + 1; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE)
            {
                continue;
            }

            final MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();

            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();

            left = (width - childWidth) / 2;
            child.layout(left, bottom + params.topMargin, left + childWidth, bottom + childHeight
                    + params.topMargin);

            // With the wheel's bottom at 1000, a 60-high child with topMargin 20 occupies 1020 to
            // 1080, and the next child stacks from 1080.
            bottom += params.topMargin + childHeight;
        }

        // This runs after the image view is laid out, so loadImage reads its final width and
        // height.
        loadImage();
    }

    /**
     * All four conditions must hold: preview mode, an HTTP 404, a URL ending in the publication
     * href, and a current publication that is a shell. Short-circuit evaluation means the
     * publication cast runs only when the first three pass.
     */
    private boolean isErrorFromNonExistingPreviewPublication(final DistributionException exception)
    {
        return _settingsService.isPreview() && exception.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND
                && exception.getUrl().endsWith(_settingsService.getPublicationHref())
                && ((Publication) MainApplication.getPublication().getCurrent()).isShell();
    }

    /**
     * The dialog is built once and reused, and show is skipped while it is already on screen, so
     * repeated failures never stack copies.
     */
    private void showPreviewHintDialog()
    {
        Activity activity = (Activity) _context;

        // Showing a dialog on a destroyed activity would throw
        if (!activity.isDestroyed())
        {
            if (_previewHintDialog == null)
            {
                _previewHintDialog = new AlertDialog.Builder(_context).setTitle(R.string.alert_no_preview_content_found_title)
                        .setMessage(R.string.alert_no_preview_content_found)
                        .setPositiveButton(android.R.string.yes, null)
                        .create();
            }
            if (!_previewHintDialog.isShowing())
            {
                _previewHintDialog.show();
            }
        }
    }

    /**
     * The URLs are built on the background executor, and only the Glide request is posted back to
     * the UI thread. If an IOException occurs, the error is logged, but the once-flag stays set,
     * so no later layout retries the load.
     */
    private void loadImage()
    {
        // Load the article thumbnail once, resolving its urls in the background
        if (_contentElement instanceof Article && _contentElement.getDynamicThumbnailHref() != null)
        {
            if (_isImageLoaded.compareAndSet(false, true))
            {
                _backgroundExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The size-specific href is requested for the image view's current
                            // pixel size, scaled by the device's image size percentage.
                            String downSampledUrl = _settingsService
                                    .createDeliveryUrl(_contentElement.getSelfHref(), _contentElement
                                            .getDynamicThumbnailHref().getHrefForSize(_imageView.getWidth(),
                                                                                      _imageView.getHeight(),
                                                                                      _deviceUtils.getImageSizePercent()));
                            DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION,
                                     "splashscreen size %s x %s url: %s",
                                     _imageView.getWidth(),
                                     _imageView.getHeight(),
                                     downSampledUrl);

                            String originalUrl = _settingsService
                                    .createDeliveryUrl(_contentElement.getSelfHref(), _contentElement
                                            .getDynamicThumbnailHref().getDefaultHref());
                            // If the default URL equals the downsampled one, it is passed as null,
                            // so DpsGlideUrl gets no separate original; a differing URL is passed
                            // along unchanged.
                            originalUrl = originalUrl.equals(downSampledUrl) ? null : originalUrl;

                            final String finalOriginalUrl = originalUrl;

                            _threadUtils.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DpsLog.d(DpsLogCategory.ARTICLE_VIEW,
                                             "Fetching splash screen icon %s",
                                             downSampledUrl);

                                    if (downSampledUrl != null)
                                    {
                                        Activity activity = (Activity) _context;

                                        // The activity may have been destroyed while the URLs were
                                        // being built, so the check is repeated before Glide.with
                                        // is called.
                                        if (!activity.isDestroyed())
                                        {
                                            // The image is center-cropped into the circular view
                                            // with a cross-fade, and the source data is kept in
                                            // Glide's disk cache.
                                            Glide.with(activity)
                                                    .load(new DpsGlideUrl(_contentElement, null, downSampledUrl,
                                                                          finalOriginalUrl))
                                                    .centerCrop()
                                                    .crossFade()
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .into(_imageView);
                                        }
                                    }
                                }
                            });
                        }
                        catch (final IOException e)
                        {
                            DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get splashscreen thumbnail url");
                        }
                    }
                });
            }
        }
    }
}
