/*
 * Card view that shows one thumbnail and up to three text fields, positioned by a
 * DistilledCardTemplate. Child views are looked up when a template is assigned, and text is filled
 * from the card's token strings in setCard. Measuring and layout use exact template sizes once the
 * template is initialized; until then the view waits on the template's distillationComplete signal
 * and then posts a new layout pass. The first initialized measure starts a Glide thumbnail load
 * whose URL is built on the executor, and the load result requests a card prefetch. Taps arrive
 * through the OnGestureListener, which toggles pressed state, disables clickability and calls
 * performClick to navigate or follow a banner link.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.browseview.utils.ReplacementTokenParser;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAt;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.NavigationController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsGlideUrl;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Banner;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DistilledCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CardTemplateDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationTaskType;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ApplicationDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.prefetch.PrefetchOperationCreator;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PerformanceLogger;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * {@link CardView} with a single large image.
 */
public class ImageCardView extends CardView implements HasOnGestureListener {

    /**
     * Filled by ImageCardView$$InjectAdapter during the constructor. These fields are
     * package-private so that the adapter, which sits in the same package, can assign them.
     */
    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject BannerEvents _bannerEvents;
    @Inject FontUtils _fontUtils;
    @Inject OperationManager _operationManager;
    @Inject ApplicationDownloadManager _downloadManager;
    @Inject DeviceUtils _deviceUtils;
    @Inject OperationFactory _operationFactory;

    /**
     * Child views found in setDistilledTemplate, so they stay null until a template is assigned.
     * onMeasure and onLayout dereference _transitionView and _distilledTemplate, so
     * setDistilledTemplate must be called before the first measure pass.
     */
    private ImageView _thumbnail;
    private View _thumbnailBackground;
    private LinearLayout _metadataGroup;
    private TextView _field1;
    private TextView _field2;
    private TextView _field3;
    /**
     * Makes loadImage start at most one Glide request per bound card. compareAndSet in loadImage
     * flips it to true, and setCard resets it to false for the next card.
     */
    private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);
    private View _transitionView;

    /**
     * Registered with addOnce in onMeasure while the template is not yet initialized. It posts
     * requestLayout to the view's queue, so the next measure pass finds the template initialized
     * and applies exact sizes.
     */
    private Signal.Handler<Void> _cardRefresherHandler =new Signal.Handler<Void>(){
        @Override public void onDispatch(Void data) { post(new Runnable() { @Override public void run() { requestLayout(); } }); }
    };

    /**
     * Reached through performClick from the gesture listener, which has already disabled
     * clickability. Articles and collections go to openNewFragment. Banners track a click and then
     * route their web link by URI scheme. Every path that returns re-enables clicking.
     */
    OnClickListener _cardViewOnClickListener = new OnClickListener() {
        @Override public void onClick(View v) {
            ContentElement<?> content = _card.getContentElement();

            if (content instanceof Article || content instanceof Collection) {
                openNewFragment();
            } else if (content instanceof Banner) {
                Banner banner = (Banner)content;
                _bannerEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
                Uri uri = Uri.parse(banner.getWebLinkUrl());
                String scheme = uri.getScheme();

                // The comparison ignores case, so "NAVTO" and "navto" both reach handleNavToUri.
                // isContentClickable only makes banners with WEB_LINK and a non-null URL
                // clickable, so a tap reaches this point only for such banners.
                if (scheme.equalsIgnoreCase("navto")) {
                    _collectionContext.getNavigationController().handleNavToUri(uri, ImageCardView.this);
                } else if (scheme.equalsIgnoreCase("goto")) {
                    _collectionContext.getNavigationController().handleGoToUri(uri);
                } else {
                    // Any other scheme goes to UriUtils. The final argument is true only for http
                    // or file URIs.
                    UriUtils.handleUri(null, null, uri, UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri));
                }

                ImageCardView.this.setClickable(true);
            } else {
                // Clickability is restored before throwing, so the card is not left disabled.
                ImageCardView.this.setClickable(true);
                throw new IllegalStateException("Illegal ContentElement card clicked: " + content);
            }
        }
    };

    /**
     * Both outcomes call onThumbnailDone(true), so a failed thumbnail still counts as done and
     * still triggers a prefetch. Returning false lets Glide carry on with its default handling of
     * the target.
     */
    private final RequestListener<DpsGlideUrl, GlideDrawable> _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>() {
        @Override
        public boolean onException(Exception exception, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
            onThumbnailDone(true);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable glideResource, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // When no card is bound, the ready callback does nothing, so no prefetch is requested
            // for an unbound view.
            if(_card != null) {
                if(MainApplication.isPerformance()){
                    ContentElement content = _card.getContentElement();
                    String url;
                    try {
                        // Rebuilds the same sized URL that loadImage used, so this end timestamp
                        // is logged with the same text as the matching start entry.
                        url = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getHrefForSize(_distilledTemplate.image.width, _distilledTemplate.image.height, _deviceUtils.getImageSizePercent()));
                        if(MainApplication.isPerformance()){
                            PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for "+ DpsLog.getName(_card.getContentElement())+PerformanceLogger.URL+url);
                        }
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
                    }
                }
                onThumbnailDone(true);
            }
            return false;
        }
    };

    private Drawable _foregroundDrawable;
    private OnGestureListener _gestureListener;

    /**
     * Constructor for the ImageCardView - this takes a context, and attributes set (for XML styling).
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public ImageCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection runs in the constructor, so every injected service is in place before any
        // template, card or click arrives.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        setOnClickListener(_cardViewOnClickListener);


        // Reads the theme's selectableItemBackground and uses it as a foreground over the card.
        // The TypedArray is recycled once the drawable has been taken. setCallback(this), together
        // with verifyDrawable, lets the drawable's own invalidations redraw this view.
        int[] attributes = new int[]{android.R.attr.selectableItemBackground};
        TypedArray ta = context.obtainStyledAttributes(attributes);
        _foregroundDrawable = ta.getDrawable(0);
        ta.recycle();
        _foregroundDrawable.setCallback(this);

        // The gesture system reaches the card through getOnGestureListener, and onTouchEvent
        // returns false, so all press and click behaviour lives here.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (isClickable()) {
                    setPressed(true);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean handled = true;

                // Handle tap
                if (isClickable()) {

                    // Disable clickabilty to prevent multiple clicks while the first click is still running.
                    // The clickability should be reenabled in view clicked action.
                    ImageCardView.this.setClickable(false);
                    ImageCardView.this.setPressed(true);  // Show pressed state to the user.

                    // The pressed highlight is cleared after the system pressed-state duration, so
                    // the user sees a brief flash rather than a stuck state.
                    ImageCardView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ImageCardView.this.setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());

                    // When the card is not clickable, handled stays true, so the tap is still
                    // consumed and no click runs.
                    handled = performClick();
                }

                return handled;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (isClickable()) {
                    ImageCardView.this.setPressed(true);  // Show pressed state to the user.

                    ImageCardView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ImageCardView.this.setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());

                    // Unlike a single tap, a long press shows the pressed flash but leaves
                    // clickability unchanged.
                    performLongClick();
                }
            }

            @Override
            public boolean onUp(MotionEvent event) {
                if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                    requestFocus();
                }
                return true;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
                // Clears the pressed state so that a drag which starts on the card does not leave
                // it highlighted.
                ImageCardView.this.setPressed(false);  // Ensure not repressing when scrolling
                return null;
            }
        };
    }

    /**
     * The identity check skips the view lookups when the same template object is set again. The
     * layout must contain all seven ids. On Lollipop and later each card gets a random UUID
     * transition name, so every card has a unique shared-element name.
     */
    @Override public void setDistilledTemplate(DistilledCardTemplate template) {
        if (template != _distilledTemplate) {
            _distilledTemplate = template;

            _thumbnail = (ImageView)findViewById(R.id.card_thumbnail);
            _thumbnailBackground = findViewById(R.id.card_thumbnail_background);
            _metadataGroup = (LinearLayout)findViewById(R.id.card_metadata_group);
            _field1 = (TextView)findViewById(R.id.card_textfield_1);
            _field2 = (TextView)findViewById(R.id.card_textfield_2);
            _field3 = (TextView)findViewById(R.id.card_textfield_3);
            _transitionView = findViewById(R.id.card_transition_screen);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _transitionView.setTransitionName(UUID.randomUUID().toString());
            }

            updateTemplateProperties();
        }
    }


    /**
     * Does nothing until the template is initialized. It is called both from setDistilledTemplate
     * and on every initialized measure, so text set by setCard decides field visibility on the
     * next pass. The layout-params cast requires the card to sit directly inside a RecyclerView.
     */
    private void updateTemplateProperties() {
        if (_distilledTemplate.initialized) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)getLayoutParams();
            lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop, _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
            setLayoutParams(lp);

            setBackgroundColor(_distilledTemplate.backgroundColor);
            // SRC_OVER paints the template overlay colour on top of the thumbnail pixels.
            _thumbnail.setColorFilter(_distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);
            _thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

            DistilledCardTemplate.DistilledTextField field = _distilledTemplate.metadataGroup.field1;
            // A field is shown only when the template defines it and its text is non-empty. For
            // example, a defined field1 whose token string produced "" is set to GONE.
            if(field != null && _field1.getText().length() != 0) {
                _field1.setVisibility(View.VISIBLE);
                // Fresh WRAP_CONTENT params carry only the margins. The fixed width comes from
                // setWidth instead.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
                _field1.setWidth(field.width);
                _field1.setBackgroundColor(field.backgroundColor);
                _field1.setTextColor(field.fontColor);
                _field1.setTextSize(field.fontSize);
                // The multiplier 1.0 keeps normal spacing, and addedLineHeight adds a fixed amount
                // per line.
                _field1.setLineSpacing(field.addedLineHeight, 1.0f);
                _field1.setTypeface(_fontUtils.getFontFace(field.fontFace));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field1.setLetterSpacing(field.letterSpacing);
                }

                // Alignment maps CENTER to CENTER_HORIZONTAL and RIGHT to RIGHT. Every other value
                // falls back to LEFT.
                switch (field.align) {
                case CENTER:
                    _field1.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;
                case RIGHT:
                    _field1.setGravity(Gravity.RIGHT);
                    break;
                default:
                    _field1.setGravity(Gravity.LEFT);
                    break;
                }
                _field1.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
                _field1.setLayoutParams(llp);
            } else {
                _field1.setVisibility(View.GONE);
            }

            // Field2 and field3 follow the same visibility rule and styling as field1.
            field = _distilledTemplate.metadataGroup.field2;
            if(field != null && _field2.getText().length() != 0) {
                _field2.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
                _field2.setWidth(field.width);
                _field2.setBackgroundColor(field.backgroundColor);
                _field2.setTextColor(field.fontColor);
                _field2.setTextSize(field.fontSize);
                _field2.setLineSpacing(field.addedLineHeight, 1.0f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field2.setLetterSpacing(field.letterSpacing);
                }
                switch (field.align) {
                case CENTER:
                    _field2.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;
                case RIGHT:
                    _field2.setGravity(Gravity.RIGHT);
                    break;
                default:
                    _field2.setGravity(Gravity.LEFT);
                    break;
                }
                _field2.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
                _field2.setLayoutParams(llp);
                _field2.setTypeface(_fontUtils.getFontFace(field.fontFace));
            } else {
                _field2.setVisibility(View.GONE);
            }

            field = _distilledTemplate.metadataGroup.field3;
            if(field != null && _field3.getText().length() != 0) {
                _field3.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
                _field3.setWidth(field.width);
                _field3.setBackgroundColor(field.backgroundColor);
                _field3.setTextColor(field.fontColor);
                _field3.setTextSize(field.fontSize);
                _field3.setLineSpacing(field.addedLineHeight, 1.0f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field3.setLetterSpacing(field.letterSpacing);
                }
                switch (field.align) {
                case CENTER:
                    _field3.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;
                case RIGHT:
                    _field3.setGravity(Gravity.RIGHT);
                    break;
                default:
                    _field3.setGravity(Gravity.LEFT);
                    break;
                }
                _field3.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
                _field3.setLayoutParams(llp);
                _field3.setTypeface(_fontUtils.getFontFace(field.fontFace));
            } else {
                _field3.setVisibility(View.GONE);
            }

            _metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft, _distilledTemplate.metadataGroup.paddingTop, _distilledTemplate.metadataGroup.paddingRight, _distilledTemplate.metadataGroup.paddingBottom);

            // Vertical placement of the text block: BOTTOM and CENTER map directly, and any other
            // value gives TOP.
            switch (_distilledTemplate.metadataGroup.align) {
            case BOTTOM:
                _metadataGroup.setGravity(Gravity.BOTTOM);
                break;
            case CENTER:
                _metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
                break;
            default:    // TOP GRAVITY
                _metadataGroup.setGravity(Gravity.TOP);
                break;
            }

            _metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);
        }
    }

    /**
     * The transition view is always measured with the parent's specs, even before the template is
     * initialized. Once initialized, the card and its children get EXACTLY specs from the
     * template, so a template of 300 by 200 yields a 300 by 200 card whatever the parent offers.
     * The thumbnail load is then started.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        _transitionView.measure(widthMeasureSpec, heightMeasureSpec);

        if (_distilledTemplate.initialized) {
            updateTemplateProperties();

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));

            _thumbnailBackground.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));

            _thumbnail.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));

            _metadataGroup.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY));

            // Safe to call on every pass: once a load has begun, _thumbnailImageLoaded makes later
            // calls finish at once.
            loadImage();
        } else {
            // Until distillation completes, the card measures with the parent's specs and
            // registers for a single signal dispatch, which triggers a remeasure.
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * super.onLayout is not called, so only these children are positioned. The transition view
     * covers the whole card. The thumbnail and its background take the template rectangle only
     * when the image is visible, and the metadata group always does.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        _transitionView.layout(0, 0, right-left, bottom-top);
        if (_distilledTemplate.initialized) {
            if (_distilledTemplate.image.isVisible) {
                _thumbnailBackground.layout(_distilledTemplate.image.left, _distilledTemplate.image.top, _distilledTemplate.image.right, _distilledTemplate.image.bottom);
                _thumbnail.layout(_distilledTemplate.image.left, _distilledTemplate.image.top, _distilledTemplate.image.right, _distilledTemplate.image.bottom);
            }
            _metadataGroup.layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top, _distilledTemplate.metadataGroup.right, _distilledTemplate.metadataGroup.bottom);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Mirrors the view's pressed and focused state onto the foreground drawable, then redraws
        // so the change shows.
        _foregroundDrawable.setState(getDrawableState());
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the foreground drawable covering the full card after each size change.
        _foregroundDrawable.setBounds(0, 0, w, h);
    }


    @Override public void draw(Canvas c) {
        super.draw(c);
        // The foreground is drawn after the content, so the selector appears on top of the
        // thumbnail and text.
        _foregroundDrawable.draw(c);
    }

    @Override protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidations and animation callbacks from the foreground drawable would
        // be ignored.
        return super.verifyDrawable(who) || who == _foregroundDrawable;
    }

    @Override
    @TargetApi(11)
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Skips state-change animations on the foreground, for example when the view is
        // reattached.
        _foregroundDrawable.jumpToCurrentState();
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Moves the ripple origin to the touch point. The caller is onTouchEvent on Lollipop and
        // later.
        _foregroundDrawable.setHotspot(x, y);
    }

    /**
     * Clearing the thumbnail to transparent and resetting the loaded flag keeps a recycled card
     * from showing the previous image, and lets the next measure load the new one. The child views
     * must already exist, so a template must have been set first.
     */
    @Override public void setCard(Card card) {
        super.setCard(card);
        if (card != null) {
            if (_thumbnail != null) {
                _thumbnail.setImageResource(android.R.color.transparent);
            }
            _thumbnailImageLoaded.set(false);

            ContentElement<?> content = card.getContentElement();
            CardTemplateDescriptor.MetadataGroup group = card.getTemplate().getMetadataGroup();

            // The accessibility text joins the parsed fields with spaces. If field1 is absent and
            // field2 parses to "A", the result is " A" with a leading space.
            String contentDescriptionForAccessibility = "";
            if (group.field1 != null) {
                String str  = ReplacementTokenParser.parseTokenString(group.field1.text, content, _context);
                _field1.setText(str);
                contentDescriptionForAccessibility = str;
            } else {
                _field1.setText("");
            }

            if (group.field2 != null) {
                String str  = ReplacementTokenParser.parseTokenString(group.field2.text, content, _context);
                _field2.setText(str);
                contentDescriptionForAccessibility += " " + str;
            } else {
                _field2.setText("");
            }

            if (group.field3 != null) {
                String str  = ReplacementTokenParser.parseTokenString(group.field3.text, content, _context);
                _field3.setText(str);
                contentDescriptionForAccessibility += " " + str;
            } else {
                _field3.setText("");
            }

            // If setting is enabled, show version along with the card name
            if (_preferencesService.getBoolean("ShowBrowseEntityVersion", false)) {
                int version = Integer.parseInt(ReplacementTokenParser.parseTokenString("{{version}}", content, _context));
                _field1.setText(_field1.getText().toString() + " (" + version + ")");
            }

            setContentDescriptionForAccessibility(contentDescriptionForAccessibility);
            setClickable(isContentClickable(content));
        }
    }

    /**
     * Non-banner content is always clickable. Banners are clickable only when their tap action is
     * WEB_LINK and the URL is non-null.
     */
    private boolean isContentClickable(ContentElement content) {
        boolean clickable = true;
        if (content instanceof Banner) {
            Banner banner = (Banner)content;

            // If banner does link then it is clickable. Otherwise it is not clickable.
            if (banner.getTapAction() != Banner.TapAction.WEB_LINK || banner.getWebLinkUrl() == null) {
                clickable = false;
            }
        }

        return clickable;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onTouchEvent(MotionEvent event) {
        // Only updates the ripple hotspot. Returning false leaves raw touches unconsumed, so
        // clicks come solely from the gesture listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableHotspotChanged(event.getX(), event.getY());
        }
        return false;
    }

    /**
     * Set content description for accessibility
     * @param text The context description of the card to be set
     */
    public void setContentDescriptionForAccessibility(String text) {

        // A null or empty description falls back to the noTitle string. This happens, for example,
        // when a card has no metadata fields at all.
        if (!Strings.isNullOrEmpty(text)) {
            setContentDescription(text);
        } else {
            setContentDescription(getResources().getString(R.string.noTitle));
        }
    }


    /**
     * Depends on settings and content, check if there is need to skip in between load via element
     * @return true if we need to skip in between via element load
     */
    private boolean shouldSkipLevel(ContentElement<?> content) {
        // Only Collection content can skip a level. It does so when the SkipCollectionBrowsePage
        // preference is set or when the collection opens to CONTENT_VIEW. Articles and banners
        // always return false.
        boolean skipBrowsePageOnClick = _preferencesService.getBoolean("SkipCollectionBrowsePage", false);
        boolean skipLevel = false;

        if (content instanceof Collection) {
            Collection collection = (Collection)content;

            if (skipBrowsePageOnClick || Collection.OpenTo.CONTENT_VIEW == collection.getOpenTo()) {
                skipLevel = true;
            }
        }

        return skipLevel;
    }

    /**
     * Chooses a LoadAt and navigates. Inside a search collection it loads via the search result,
     * with the keyword and a VIEW or ARTICLE child target. When a level is skipped it loads
     * indirectly by the card's element id; otherwise it loads directly by the parent's id. With no
     * parent collection element, loadAt stays null, nothing is tracked, and navigateTo still runs.
     */
    private void openNewFragment() {
        Activity activity = MainApplication.getCurrentActivity();
        if (activity == null) {
            DpsLog.w(DpsLogCategory.CARD_VIEW, "Current activity was null when trying to open a new activity.");
            setClickable(true);
        } else {
            // Unversioned elements are refreshed through update(false) before navigation starts.
            if (!_card.getCollectionElement().isVersioned()) {
                _card.getCollectionElement().getUnversionedReference().update(false);
            }

            final ContentElement<?> content = _card.getContentElement();
            LoadAt loadAt = null;
            if(_parentCollectionElement != null) {

                // Store the scroll position using the name of the pressed card
                _parentCollectionElement.setScrollPosition(new CollectionScrollPosition(content.getName()), new NavigationController.ScrollDescriptor(ImageCardView.this, false), false);
                _parentCollectionElement.backgroundPersist();

                final ContentElement<?> contentElement = _parentCollectionElement.getContentElement();
                final boolean fromSearch = contentElement instanceof Collection && ((Collection)contentElement).isSearch();

                if (fromSearch) {
                    LoadAt.Target childTarget = new LoadAt.Target(content instanceof Collection ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE, content.getName());
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, ((Collection)contentElement).getSearchKeyword(), childTarget);
                } else {
                    if (shouldSkipLevel(content)) {
                        loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT, Integer.valueOf(_card.getCollectionElement().getId()), _collectionContext);

                        // Only check for updates if the content is not a shell
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!content.isShell()) {
                                    _card.getCollectionElement().getUnversionedReference().checkForUpdate();
                                }
                            }
                        });
                    } else {
                        loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, Integer.valueOf(_parentCollectionElement.getId()), _collectionContext);
                    }
                }

                if (content instanceof Collection) {
                    _collectionEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
                } else {
                    _articleEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
                }
            }

            _collectionContext.getActivity().navigateTo(loadAt, this);
            // Re-enables clicking that onSingleTapUp turned off.
            setClickable(true);
        }
    }

    /**
     * Fades from 0.1 to full opacity over 200 ms. On releases before Lollipop it does nothing.
     */
    public void showTransitionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _transitionView.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(0.1f, 1);
            animation.setDuration(200);
            _transitionView.startAnimation(animation);
        }
    }

    /**
     * An AlphaAnimation does not keep its end state, so the listener sets INVISIBLE when the fade
     * ends to keep the view hidden.
     */
    public void hideTransitionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _transitionView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            _transitionView.startAnimation(animation);
        }
    }

    public View getTransitionView() {
        return _transitionView;
    }

    /**
     * Finishes at once, still requesting a prefetch, when no dynamic thumbnail or default href
     * exists, or when a load has already started. Because of short-circuiting, the flag is set
     * only when both hrefs exist. The URLs are built on the executor and Glide starts on the UI
     * thread. On IOException only a log entry is written and the flag stays set.
     */
    private void loadImage() {
        final ContentElement content = _card.getContentElement();

        if (content.getDynamicThumbnailHref() == null || content.getDynamicThumbnailHref().getDefaultHref() == null || !_thumbnailImageLoaded.compareAndSet(false, true)) {
            onThumbnailDone(true);
        } else {
            _executor.execute(new Runnable() { @Override public void run() {
                try {
                    final String thumbNail = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getHrefForSize(_distilledTemplate.image.width, _distilledTemplate.image.height, _deviceUtils.getImageSizePercent()));
                    DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION,"thumbnail size %s x %s url: %s", _distilledTemplate.image.width, _distilledTemplate.image.height, thumbNail);
                    String tempUrl = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getDefaultHref());
                    // When the sized URL equals the default one, originalUrl is null. In that case
                    // DpsGlideUrl gets only the single URL.
                    final String originalUrl = tempUrl.equals(thumbNail) ? null : tempUrl;

                    if(MainApplication.isPerformance()){
                        PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for "+ DpsLog.getName(_card.getContentElement())+PerformanceLogger.URL+thumbNail);
                    }

                    _threadUtils.runOnUiThread(new Runnable() { @Override public void run() {
                        // Casts _context to Activity and skips the Glide request when that
                        // activity is already destroyed.
                        if (!(((Activity) _context).isDestroyed())) {
                            // Registered as a pending Glide view. onThumbnailDone unregisters it
                            // on success, failure or detach.
                            _downloadManager.registerPendingGlideView(ImageCardView.this);
                            // The parent's content element must be a FilteredCollection. The image
                            // is centre-cropped with a cross-fade, and the source data is cached
                            // on disk.
                            Glide.with(_context).load(new DpsGlideUrl(content, (FilteredCollection) _parentCollectionElement.getContentElement(), thumbNail, originalUrl))
                                    .listener(_glideListener)
                                    .centerCrop()
                                    .crossFade()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(_thumbnail);
                        }
                    }});
                } catch (IOException e) { DpsLog.e(DpsLogCategory.CARD_VIEW, e, "Failed to load thumbnail url"); }
            }});
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing false cancels any CARD_PREFETCH for the card instead of requesting one.
        onThumbnailDone(false);
    }

    /**
     * Always unregisters the pending Glide view. If a card is bound, it marks the download
     * complete and, unless DisableCardPrefetch is set, requests the card prefetch when
     * prefetchCard is true or cancels it when false.
     */
    private void onThumbnailDone(boolean prefetchCard) {
        _downloadManager.unregisterPendingGlideView(this);
        if(_card != null) {
            setDownloadComplete(true);

            if(!_preferencesService.getBoolean("DisableCardPrefetch", false)) {
                if(prefetchCard){
                    _operationManager.requestOperation(OperationTaskType.CARD_PREFETCH, _card, new PrefetchOperationCreator(_operationFactory, _card), false);
                } else {
                    _operationManager.cancelOperation(OperationTaskType.CARD_PREFETCH, _card);
                }
            }
        }
    }
}
