/*
 * These tests check how a JSON chrome theme styles the app's views. Each themed test parses a
 * theme through the customization's own parser and installs it with initWithTheme before building
 * the activities, dialogs or toasts it checks. The tests then read colours, fonts and sizes from
 * the views, or the resolved ChromeStyleDescriptor, for each ChromeViewType. The customization and
 * FontUtils both come from the application's Dagger graph, fetched again in setUp for every test.
 * The assertSame checks on typefaces rely on getFontFace returning the same Typeface object for
 * the same name.
 */
package nz.co.synenex.fomo.nelsonmarlb.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.library.settings.AcknowledgementActivity;
import nz.co.synenex.fomo.nelsonmarlb.library.settings.SettingsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.AlertUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ColorUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

/**
 * A chrome theme (the app's appTheme-manifest.json, read by ChromeParser) colours and sets the
 * fonts of the views ChromeCustomization styles; views it does not name take the app style.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromeCustomizationTest {

    /**
     * "base" is the app style. "find" sets only a font colour, so search must inherit the rest.
     * "article" names a style that does not exist. "faded" holds an 8-digit colour and a size
     * written as a string, and both are expected to be ignored. The drawer's selection colour is
     * pure blue at opacity 0.5.
     */
    private static final String THEME = "{\"name\": \"Harbour\", \"styles\": {"
            + "\"base\": {\"background-color\": \"#102030\", \"font-color\": \"#FFFFFF\", \"font-face\": \"serif\","
            + "  \"font-size\": 18, \"primary-color\": \"#00AA00\"},"
            + "\"drawer\": {\"background-color\": \"#222222\", \"font-color\": \"#CCCCCC\", \"font-color-highlighted\": \"#FFCC00\","
            + "  \"selection-color\": \"#0000FF\", \"selection-opacity\": 0.5},"
            + "\"panel\": {\"background-color\": \"#EEEEEE\", \"font-color\": \"#333333\", \"font-color-highlighted\": \"#AA0000\"},"
            + "\"bar\": {\"background-color\": \"#ABCDEF\", \"font-face\": \"monospace\"},"
            + "\"find\": {\"font-color\": \"#123456\"},"
            + "\"faded\": {\"font-color\": \"#80FF0000\", \"font-size\": \"12\"}},"
            + "\"views\": {\"defaultStyles\": [{\"view\": \"app\", \"style\": \"base\"}, {\"view\": \"menu\", \"style\": \"drawer\"},"
            + "  {\"view\": \"settings\", \"style\": \"panel\"}, {\"view\": \"navigationBar\", \"style\": \"bar\"},"
            + "  {\"view\": \"search\", \"style\": \"find\"}, {\"view\": \"article\", \"style\": \"missing\"},"
            + "  {\"view\": \"paywall\", \"style\": \"faded\"}]}}";

    /**
     * JUnit wraps every test in this class with AppTestSupport.Reset.
     */
    @Rule
    public AppTestSupport.Reset reset = new AppTestSupport.Reset();

    /**
     * These are reassigned in setUp before each test, so no test sees another test's references.
     */
    private ObjectGraph _graph;
    private ChromeCustomization _chrome;
    private FontUtils _fonts;

    @Before
    public void setUp() {
        _graph = MainApplication.getApplication().getApplicationGraph();
        _chrome = _graph.get(ChromeCustomization.class);
        _fonts = _graph.get(FontUtils.class);
    }

    @Test
    public void aThemeStylesTheSettingsDrawerToastsAndDialogs() throws Exception {
        installTheme();
        // Settings maps to "panel", so these are the background and text colours the settings
        // screens and dialogs should show.
        final int panel = Color.parseColor("#EEEEEE");
        final int panelText = Color.parseColor("#333333");

        // Settings: background, row text and the list's dividers in the primary colour inherited
        // from the app style.
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Pending work runs and the decor view is laid out before the view tree is searched by
        // text.
        AppTestSupport.idle();
        final View root = settings.getWindow().getDecorView();
        AppTestSupport.layout(root);
        final ListView list = (ListView) root.findViewById(android.R.id.list);
        // The background is the panel's own colour. The divider is #00AA00 because "panel" sets no
        // primary-color and takes the one from "base".
        assertEquals(panel, ((ColorDrawable) settings.getFragmentManager().findFragmentById(android.R.id.content).getView().getBackground()).getColor());
        assertEquals(Color.parseColor("#00AA00"), ((ColorDrawable) list.getDivider()).getColor());
        final TextView row = AppTestSupport.findViewByText(root, settings.getString(R.string.settings_track_usage));
        assertEquals(panelText, row.getCurrentTextColor());
        // The font face also comes from "base", since "panel" names none.
        assertSame(_fonts.getFontFace("serif"), row.getTypeface());

        final AcknowledgementActivity acknowledgements = Robolectric.buildActivity(AcknowledgementActivity.class).setup().get();
        final ChromeTextView text = (ChromeTextView) acknowledgements.findViewById(R.id.acknowledgement_text);
        assertEquals(panel, ((ColorDrawable) acknowledgements.findViewById(R.id.acknowledgement_container).getBackground()).getColor());
        assertEquals(panelText, text.getCurrentTextColor());
        // 18 is base's font-size in sp, converted to pixels by sp(). The 0.01 delta allows for
        // float rounding.
        assertEquals(sp(18), text.getTextSize(), 0.01f);

        // A drawer row, registered as the drawer does: plain, selected, deselected.
        final DrawerMenuItemView item = (DrawerMenuItemView) LayoutInflater.from(settings).inflate(R.layout.drawer_menu_item, null);
        // Registering applies the MENU style straight away. The drawer's own background and text
        // colours are used, plus base's serif face.
        _chrome.registerViews(ChromeViewType.MENU, item);
        assertEquals(Color.parseColor("#222222"), ((ColorDrawable) item.getBackground()).getColor());
        assertEquals(Color.parseColor("#CCCCCC"), item.getCurrentTextColor());
        assertSame(_fonts.getFontFace("serif"), item.getTypeface());
        // When selected, the background becomes the selection colour with alpha set from opacity
        // 0.5, and the text switches to the highlighted colour. The black default passed in is not
        // used, because the style supplies both values.
        item.setSelectedWithDefault(Color.BLACK);
        assertEquals(ColorUtils.setAlpha(Color.BLUE, 0.5), ((ColorDrawable) item.getBackground()).getColor());
        assertEquals(Color.parseColor("#FFCC00"), item.getCurrentTextColor());
        // Deselecting must restore exactly the unselected drawer colours.
        item.setDeselectedWithDefault(Color.BLACK);
        assertEquals(Color.parseColor("#222222"), ((ColorDrawable) item.getBackground()).getColor());
        assertEquals(Color.parseColor("#CCCCCC"), item.getCurrentTextColor());

        // A toast takes the app style.
        ChromeToast.show(settings, "Saved", Toast.LENGTH_SHORT, _chrome);
        // With a theme installed, the toast's view is a ChromeTextView. Compare the test below,
        // where no theme leaves the stock view.
        final ChromeTextView toast = (ChromeTextView) ShadowToast.getLatestToast().getView();
        // Base's font colour #FFFFFF equals Color.WHITE, and the toast's background is base's
        // #102030.
        assertEquals(Color.WHITE, toast.getCurrentTextColor());
        assertEquals(Color.parseColor("#102030"), ((ColorDrawable) toast.getBackground()).getColor());

        // A dialog from the app's alert builder takes the settings style.
        final AlertDialog dialog = _graph.get(AlertUtils.class).createAlertBuilder()
                .setTitle("Harbour").setMessage("Lights tonight").setPositiveButton(R.string.alert_ok, null).show();
        // The title and message take the panel text colour. The positive button takes panel's
        // font-color-highlighted, #AA0000.
        assertEquals(panelText, ((TextView) dialog.findViewById(R.id.alertTitle)).getCurrentTextColor());
        final TextView message = (TextView) dialog.findViewById(R.id.message);
        assertEquals("Lights tonight", message.getText().toString());
        assertEquals(panelText, message.getCurrentTextColor());
        assertEquals(Color.parseColor("#AA0000"), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
    }

    @Test
    public void theShippedThemeStylesTheToolbarAndTheDrawerAtLaunch() {
        // This runs against the app's own theme, not THEME, so expected values are read back from
        // the descriptors.
        final Activity activity = AppTestSupport.launch().get();
        AppTestSupport.waitForCards(activity);
        // The shipped theme keeps the layouts' look: the toolbar's and the drawer's colours and the
        // toolbar's title font.
        final ChromeStyleDescriptor bar = _chrome.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        final ChromeStyleDescriptor menu = _chrome.getStyleDescriptorFor(ChromeViewType.MENU);
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        final TextView title = AppTestSupport.findViewByText(toolbar, "News");
        // The (int) casts unbox the descriptor's fields.
        assertEquals((int) bar.backgroundColor, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals((int) bar.fontColor, title.getCurrentTextColor());
        assertSame(_fonts.getFontFace(bar.fontFace), title.getTypeface());
        assertEquals((int) menu.backgroundColor, ((ColorDrawable) activity.findViewById(R.id.drawer).getBackground()).getColor());
        // These pin two values of the app's own theme, so a change to that theme is caught here.
        assertEquals(Color.parseColor("#212121"), (int) menu.backgroundColor);
        assertEquals("sans-serif-medium", bar.fontFace);
    }

    @Test
    public void stylesInheritFromTheirParentsAndUnknownNamesFallBack() throws Exception {
        // No theme: no style, views keep their own look and a toast is the stock one.
        _chrome.initWithTheme(null);
        assertNull(_chrome.getStyleDescriptorFor(ChromeViewType.APP_STYLE));
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final ChromeTextView plain = new ChromeTextView(settings);
        // Green is set before registering. With no style to apply, it must survive registration.
        plain.setTextColor(Color.GREEN);
        _chrome.registerViews(ChromeViewType.SETTINGS, plain);
        assertEquals(Color.GREEN, plain.getCurrentTextColor());
        ChromeToast.show(settings, "Saved", Toast.LENGTH_SHORT, _chrome);
        assertFalse(ShadowToast.getLatestToast().getView() instanceof ChromeTextView);

        installTheme();
        // Search takes the navigation bar's fields before the app style's; its own stay.
        final ChromeStyleDescriptor search = _chrome.getStyleDescriptorFor(ChromeViewType.SEARCH);
        assertEquals(Color.parseColor("#123456"), (int) search.fontColor);
        assertEquals(Color.parseColor("#ABCDEF"), (int) search.backgroundColor);
        assertEquals("monospace", search.fontFace);
        assertEquals(18, (int) search.fontSize);
        // A view naming a missing style, or none at all, gets the app style itself.
        final ChromeStyleDescriptor app = _chrome.getStyleDescriptorFor(ChromeViewType.APP_STYLE);
        // assertSame checks the very same descriptor object, not an equal copy. ARTICLE names the
        // missing style, and LOADING_STYLE appears in no defaultStyles entry.
        assertSame(app, _chrome.getStyleDescriptorFor(ChromeViewType.ARTICLE));
        assertSame(app, _chrome.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE));
        // A colour with alpha and a size given as text are not read; the app style fills them in.
        final ChromeStyleDescriptor faded = _chrome.getStyleDescriptorFor(ChromeViewType.PAYWALL_STYLE);
        // The 8-digit font colour and the string size "12" are not read, so inheritance fills in
        // base's white and 18. The descriptor is still marked resolved.
        assertEquals(Color.WHITE, (int) faded.fontColor);
        assertEquals(18, (int) faded.fontSize);
        assertTrue(faded.isResolved);
    }

    @Test
    public void aThreeDigitColourIsRead() throws Exception {
        // "#0A0" stands for "#00AA00".
        _chrome.initWithTheme(_chrome._chromeParser.parseThemeFile(new ByteArrayInputStream(("{\"name\": \"Short\", \"styles\": "
                + "{\"base\": {\"font-color\": \"#0A0\"}}, \"views\": {\"defaultStyles\": [{\"view\": \"app\", \"style\": \"base\"}]}}")
                .getBytes(StandardCharsets.UTF_8))));
        assertEquals(Color.parseColor("#00AA00"), (int) _chrome.getStyleDescriptorFor(ChromeViewType.APP_STYLE).fontColor);
    }

    private void installTheme() throws Exception {
        // The theme is parsed from an in-memory UTF-8 stream of THEME and installed at once,
        // replacing any earlier theme.
        _chrome.initWithTheme(_chrome._chromeParser
                .parseThemeFile(new ByteArrayInputStream(THEME.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * applyDimension multiplies by the display metrics' scaledDensity, so with a factor of 1.5,
     * 18sp becomes 27px.
     */
    private static float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                MainApplication.getApplication().getResources().getDisplayMetrics());
    }
}
