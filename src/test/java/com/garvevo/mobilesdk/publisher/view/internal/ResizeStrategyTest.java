/*
 * Robolectric tests, at xhdpi density, of how ResizeStrategy resizes a RichMediaView in a 320×50
 * FrameLayout slot and restores it. The callback built in setUp lets each test steer
 * onAdWillResize through two fields. When set, requested forces a resize type, and failure is
 * thrown. The last test checks that UserCloseButtonProvider detaches its button from any parent
 * when handing it out. It also checks that a button already backing a provider is rejected.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerViewCallback;
import com.garvevo.mobilesdk.publisher.view.closebutton.UserCloseButtonProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ResizeStrategyTest {

    private Activity activity;
    private BannerResizeType requested;
    /**
     * When non-null, onAdWillResize throws it, simulating the app rejecting a resize.
     */
    private RuntimeException failure;
    private RichMediaView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GarvevoBannerViewCallback callback = new GarvevoBannerViewCallback() {
            public void onAdSuccess() { }
            public boolean shouldInterceptLandingPageOpening(String url, NonModalLandingPageHandlerCallback c) { return false; }
            public void onAdDidResize(BannerResizeProperties properties) { }
            public void onAdResume() { }
            public void onAdSuspend() { }
            public void onCustomMediation() { }
            public void onAdLeave() { }

            public BannerResizeBehavior onAdWillResize(BannerResizeProperties properties) {
                if (failure != null) throw failure;
                // Returning null leaves the choice of resizer to ResizeStrategy.
                if (requested == null) return null;
                BannerResizeBehavior behavior = new BannerResizeBehavior(null);
                behavior.setResizeType(requested);
                return behavior;
            }
        };
        view = new RichMediaView(activity, callback);
        FrameLayout parent = new FrameLayout(activity);
        // These 320×50 params are the baseline that closeResize is expected to restore.
        parent.addView(view, new FrameLayout.LayoutParams(320, 50));
    }

    private static ResizeProperties size(int width, int height) {
        ResizeProperties properties = new ResizeProperties();
        properties.setWidth(width);
        properties.setHeight(height);
        return properties;
    }

    @Test
    public void theAdTypeChoosesInlineOrOverlayAndCloseRestores() {
        ResizeStrategy strategy = new ResizeStrategy(view);
        strategy.resize(AdType.GARVEVO_SIMPLE, size(640, 100));
        assertTrue(strategy.getResizedView() instanceof InlineResizer);
        // GARVEVO_SIMPLE resizes inline in raw pixels, so 640 stays 640.
        assertEquals(640, view.getLayoutParams().width);
        assertTrue(strategy.isBannerResized());

        ViewGroup.LayoutParams closed = strategy.closeResize();
        assertEquals(320, closed.width);
        assertEquals(50, view.getLayoutParams().height);
        assertFalse(strategy.isBannerResized());

        // MRAID resizes as an overlay, sized in dp
        strategy.resize(AdType.MRAID, size(300, 250));
        assertTrue(strategy.getResizedView() instanceof OverlayResizer);
        // MRAID sizes are in dp; at xhdpi's factor of 2, 300×250 becomes 600×500 pixels.
        assertEquals(600, view.getLayoutParams().width);
        assertEquals(500, view.getLayoutParams().height);
        Resizable overlay = strategy.getResizedView();
        strategy.resize(AdType.MRAID, size(150, 100));
        // A second MRAID resize reuses the existing overlay resizer instead of creating another.
        assertSame(overlay, strategy.getResizedView());
        strategy.closeResize();
        assertEquals(320, view.getLayoutParams().width);
    }

    @Test
    public void theCallbackMayOverrideTheTypeAndSizesAreConverted() {
        ResizeStrategy strategy = new ResizeStrategy(view);
        requested = BannerResizeType.OVERLAY;
        strategy.resize(AdType.ORMMA, size(640, 100));
        // inline pixels become overlay dp: the same size on screen
        assertTrue(strategy.getResizedView() instanceof OverlayResizer);
        // ORMMA forced to OVERLAY: 640 inline pixels become 320 dp, which at factor 2 is 640
        // pixels again.
        assertEquals(640, view.getLayoutParams().width);

        strategy.closeResize();
        requested = BannerResizeType.INLINE;
        strategy.resize(AdType.MRAID, size(300, 250));
        assertTrue(strategy.getResizedView() instanceof InlineResizer);
        // MRAID forced to INLINE: 300 dp becomes 600 pixels, so the size on screen is kept.
        assertEquals(600, view.getLayoutParams().width);
    }

    @Test
    public void aFailedResizeClosesAndReportsAnErrorToTheAd() {
        ResizeStrategy strategy = new ResizeStrategy(view);
        strategy.resize(AdType.GARVEVO_SIMPLE, size(640, 100));
        failure = new IllegalStateException("no room");
        // This resize makes onAdWillResize throw. The strategy is expected to undo the earlier 640
        // resize and send the exception's message to the ad's JavaScript as a resize error event.
        strategy.resize(AdType.GARVEVO_SIMPLE, size(700, 100));
        assertFalse(strategy.isBannerResized());
        assertEquals(320, view.getLayoutParams().width);
        assertEquals("mraid.fireErrorEvent(\"no room\", \"resize\");", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void aUserCloseButtonIsDetachedWhenHandedOutAndBacksOneProvider() {
        Button close = new Button(activity);
        FrameLayout previous = new FrameLayout(activity);
        previous.addView(close);
        UserCloseButtonProvider provider = new UserCloseButtonProvider(close);
        assertSame(close, provider.getCloseButton(activity));
        // Handing the button out detaches it from its previous parent.
        assertEquals(null, close.getParent());
        // A second call still returns a non-null button.
        assertNotSame(null, provider.getCloseButton(activity));
        try {
            // A button that already backs a provider is expected to make the constructor throw
            // IllegalArgumentException.
            new UserCloseButtonProvider(close);
            fail("a button backs one provider");
        } catch (IllegalArgumentException expected) {
        }
    }
}
