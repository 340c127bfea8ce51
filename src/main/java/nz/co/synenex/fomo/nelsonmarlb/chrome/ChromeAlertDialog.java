/*
 * Alert dialog builder that, when given a style descriptor at construction, inflates its own
 * layout and routes title, message, custom title and content views into it, painted with the
 * descriptor's colours, opacities and font. Without a descriptor, or when the inflated views are
 * absent, each setter falls back to the stock builder. show() creates and shows the dialog, then
 * styles its three standard buttons. The layout is inflated only in the constructor, so a
 * descriptor passed later through setCustomStyle() affects button styling but creates no custom
 * views.
 */
package nz.co.synenex.fomo.nelsonmarlb.chrome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

public class ChromeAlertDialog extends AlertDialog.Builder implements ChromeView {

    private ChromeStyleDescriptor _styleDescriptor;
    private FontUtils _fontUtils;
    private View _dialogView;
    private TextView _title;
    private TextView _message;
    private View _divider;
    private LinearLayout _contentPanel;
    private LinearLayout _topPanel;

    /**
     * The descriptor must be stored before init() runs, since init() decides from it whether to
     * inflate the custom layout.
     */
    public ChromeAlertDialog(Context context, final ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        super(context);
        _styleDescriptor = ccsd;
        _fontUtils = fontUtils;
        init(context);
    }

    private void init(Context context) {
        if(_styleDescriptor!= null) {
            _dialogView = View.inflate(context, R.layout.chrome_alert_dialog, null);
            // Calls the base setView directly so the inflated layout becomes the dialog's whole
            // view; the override below instead nests views inside the content panel.
            super.setView(_dialogView);

            if (_styleDescriptor.backgroundColor != null) {
                _dialogView.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.backgroundOpacity != null) {
                // setAlpha on the root view fades the whole dialog content, its children included,
                // not only the background.
                _dialogView.setAlpha(_styleDescriptor.backgroundOpacity);
            }

            _title = (TextView) _dialogView.findViewById(R.id.alertTitle);
            _message = (TextView) _dialogView.findViewById(R.id.message);
            _divider = _dialogView.findViewById(R.id.titleDivider);

            _dialogView.bringToFront();
            _dialogView.setVisibility(View.VISIBLE);

            if(_styleDescriptor.secondaryColor != null) {
                _divider.setBackgroundColor(_styleDescriptor.secondaryColor);
            }
            if(_styleDescriptor.secondaryOpacity != null) {
                _divider.setAlpha(_styleDescriptor.secondaryOpacity);
            }
            // These two panels are what setCustomTitle() and setView() later add into; if the
            // layout lacks them, those calls go to the base builder.
            _topPanel = (LinearLayout) _dialogView.findViewById(R.id.topPanel);
            _contentPanel = (LinearLayout) _dialogView.findViewById(R.id.contentPanel);
        }

    }

    @Override
    public ChromeAlertDialog setTitle(CharSequence title) {
        // The _title check also covers a descriptor set later through setCustomStyle() on a dialog
        // built without one, where no layout was inflated.
        if(_styleDescriptor != null && _title != null) {
            _title.setText(title);
            if(_styleDescriptor.fontColor != null) {
                _title.setTextColor(_styleDescriptor.fontColor);
            }
            if (_styleDescriptor.backgroundColor != null) {
                _title.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.backgroundOpacity != null) {
                _title.setAlpha(_styleDescriptor.backgroundOpacity);
            }
        } else {
            super.setTitle(title);
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setTitle(int id) {
        // Unlike the CharSequence overload, this one also applies font face and size, but not the
        // background opacity.
        if(_styleDescriptor != null && _title != null) {
            _title.setText(id);
            if(_styleDescriptor.fontColor != null) {
                _title.setTextColor(_styleDescriptor.fontColor);
            }
            if (_styleDescriptor.backgroundColor != null) {
                _title.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.fontFace != null) {
                _title.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
            }
            if (_styleDescriptor.fontSize != null) {
                _title.setTextSize(_styleDescriptor.fontSize);
            }
        } else {
            super.setTitle( id );
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setCustomTitle(View customTitleView) {
        if(_styleDescriptor != null && _topPanel != null) {
            // The custom title is appended to the top panel after whatever the inflated layout
            // already holds there.
            _topPanel.addView(customTitleView);
        } else {
            super.setCustomTitle( customTitleView );
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setMessage(int id) {
        if(_styleDescriptor != null && _message != null) {
            _message.setText(id);
            if(_styleDescriptor.fontColor != null) {
                _message.setTextColor(_styleDescriptor.fontColor);
            }
            if (_styleDescriptor.backgroundColor != null) {
                _message.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.backgroundOpacity != null) {
                _message.setAlpha(_styleDescriptor.backgroundOpacity);
            }
            if(_styleDescriptor.fontFace != null) {
                _message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
            }
            if (_styleDescriptor.fontSize != null) {
                _message.setTextSize(_styleDescriptor.fontSize);
            }
        } else {
            super.setMessage( id );
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setMessage(CharSequence message) {
        if(_styleDescriptor != null && _message != null) {
            _message.setText(message);
            if(_styleDescriptor.fontColor != null) {
                _message.setTextColor(_styleDescriptor.fontColor);
            }
            if (_styleDescriptor.backgroundColor != null) {
                _message.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.backgroundOpacity != null) {
                _message.setAlpha(_styleDescriptor.backgroundOpacity);
            }
            if(_styleDescriptor.fontFace != null) {
                _message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
            }
            if (_styleDescriptor.fontSize != null) {
                _message.setTextSize(_styleDescriptor.fontSize);
            }
        } else {
            super.setMessage( message );
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setView(View view) {
        if(_styleDescriptor != null && _contentPanel != null && _dialogView != null) {
            // The supplied view is added to the content panel, and the layout's scroll view is set
            // to GONE so it no longer takes space.
            _contentPanel.addView(view);
            ScrollView scrollView = (ScrollView) _dialogView.findViewById(R.id.scrollView);
            scrollView.setVisibility(View.GONE);
        } else {
            super.setView(view);
        }
        return this;
    }

    @Override
    public AlertDialog show() {
        // Buttons are fetched only after the dialog is created and shown; a button that was never
        // configured comes back null and is skipped by customizeButton().
        AlertDialog mAlertDialog = create();
        mAlertDialog.show();
        if(_styleDescriptor != null) {
            Button negativeButton = mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button positiveButton = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button neutralButton = mAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            customizeButton(negativeButton);
            customizeButton(positiveButton);
            customizeButton(neutralButton);
        }
        return mAlertDialog;
    }

    private void customizeButton(Button button) {
        if(button != null && _styleDescriptor != null) {
            if(_styleDescriptor.primaryColor !=null) {
                button.setBackgroundColor(_styleDescriptor.primaryColor);
            }
            if(_styleDescriptor.fontColorHighlighted != null) {
                button.setTextColor(_styleDescriptor.fontColorHighlighted);
            }
            if(_styleDescriptor.backgroundColor != null) {
                // Paints the button's root view, the top of the dialog window's view hierarchy,
                // not just the button; with three buttons this can run up to three times with the
                // same colour.
                button.getRootView().setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.primaryOpacity != null) {
                // The opacity applies to the whole button, its text included.
                button.setAlpha (_styleDescriptor.primaryOpacity);
            }
            if(_styleDescriptor.fontFace != null) {
                button.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
            }
            if (_styleDescriptor.fontSize != null) {
                button.setTextSize(_styleDescriptor.fontSize);
            }
        }
    }

    @Override
    public void setCustomStyle(final ChromeStyleDescriptor ccsd, final FontUtils fontUtils) {
        // Only replaces the stored descriptor and fonts without inflating the custom layout, so it
        // changes button styling in show(), but the setters still need views created by the
        // constructor.
        _styleDescriptor = ccsd;
        _fontUtils = fontUtils;
    }
}
