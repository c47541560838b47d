package com.facebook.oxygen.appmanager.ui.progress;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLoggerProvider;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.ui.views.GlyphButton;

/**
 * Shows download and install progress in the views of a progress screen: title, subtitle, status
 * line, percentage, bar (animated toward each new value), the cancel link and the mobile data,
 * network settings and bundled-app views. Clicks go to the screen's listener.
 */
public class InstallProgressDisplayHelper {

    /** What the screen is doing: downloading shows the bar and cancel, the others do not cancel. */
    public enum Mode {
        DOWNLOADING,
        INSTALLING,
        COMPLETED
    }

    /** How a running download is shown: bytes of the total, or a percentage beside them. */
    public enum ProgressDisplayStyle {
        SIZE,
        PERCENTAGE
    }

    /** The screen's answers to the progress views. */
    public interface InstallProgressListener {
        void onCancelRequested();

        /** The update can no longer be cancelled: close any cancel dialog. */
        void onCancelDismiss();

        void onRetryClicked();
    }

    final Provider<Context> context;
    final Provider<Clock> clock;
    private final Provider<FlowEventLoggerProvider> eventLoggerProvider;
    private InjectionContext scope;

    final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final ProgressBarAnimator animator = new ProgressBarAnimator(this);

    FlowEventLogger eventLogger;
    InstallProgressListener actionListener;
    ProgressBar progressBar;
    private TextView titleView;
    private TextView cancelView;
    private TextView informationView;
    private TextView percentageView;
    private TextView subtitleView;
    private GlyphButton mobileDataButton;
    private GlyphButton networkButton;
    private LinearLayout downloadDetailsView;
    private LinearLayout installFailureView;

    private Mode mode = Mode.DOWNLOADING;
    private ProgressDisplayStyle displayStyle = ProgressDisplayStyle.PERCENTAGE;
    int targetProgress;
    long animationStartTime;

    public static final InstallProgressDisplayHelper create(InjectionContext injectionContext, Object unused) {
        try {
            InjectorRegistry.enterScope(injectionContext);
            return new InstallProgressDisplayHelper(injectionContext);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    public InstallProgressDisplayHelper(InjectionContext injectionContext) {
        this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, this.scope);
        this.clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK, this.scope);
        this.eventLoggerProvider =
                InjectorRegistry.getLazy(BindingIds.BindingKeys.FLOW_EVENT_LOGGER_PROVIDER, this.scope);
        this.scope = new InjectionContext(0, injectionContext);
    }

    /**
     * Takes the screen's views; bundledView and installFailureView are absent on the older layout.
     */
    public void bindViews(
            TextView title,
            ProgressBar progressBar,
            TextView cancel,
            TextView information,
            TextView percentage,
            TextView subtitle,
            GlyphButton mobileDataButton,
            GlyphButton networkButton,
            LinearLayout bundledView,
            LinearLayout installFailureView,
            FlowParams flowParams) {
        this.titleView = title;
        this.progressBar = progressBar;
        this.cancelView = cancel;
        this.informationView = information;
        this.percentageView = percentage;
        this.subtitleView = subtitle;
        this.mobileDataButton = mobileDataButton;
        this.networkButton = networkButton;
        this.downloadDetailsView = bundledView;
        this.installFailureView = installFailureView;
        this.eventLogger = eventLoggerProvider.get().create(flowParams);

        progressBar.setMax(100);
        cancel.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onCancelRequested();
            }
        });
        mobileDataButton.setOnClickListener(new CancelClickListener(this));
        networkButton.setOnClickListener(new WifiSettingsClickListener(this));
        if (installFailureView != null) {
            installFailureView.setOnClickListener(new RetryClickListener(this));
        }
        information.addTextChangedListener(new ContentDescriptionWatcher(this, information));
        setPauseStatusVisibility(View.GONE);
        setNetworkSettingsVisibility(View.GONE);
        setDownloadDetailsVisibility(View.GONE);
        setMode(mode);
    }

    /**
     * Takes the web install sheet's views: the bar, its cancel link and the status and percentage
     * lines. That sheet has no title, subtitle or network buttons, so those calls do nothing there.
     */
    public void setViews(ProgressBar progressBar, TextView cancel, TextView information, TextView percentage) {
        this.progressBar = progressBar;
        this.cancelView = cancel;
        this.informationView = information;
        this.percentageView = percentage;
        progressBar.setMax(100);
        cancel.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onCancelRequested();
            }
        });
        setMode(mode);
    }

    public void setListener(InstallProgressListener listener) {
        this.actionListener = listener;
    }

    public void setProgressDisplayStyle(ProgressDisplayStyle style) {
        this.displayStyle = style;
    }

    /**
     * Downloading shows a determinate bar and the cancel link; installing spins the bar, hides the
     * cancel link and closes the cancel dialog; completed fills the bar.
     */
    public void setMode(Mode mode) {
        Mode previous = this.mode;
        this.mode = mode;
        if (progressBar == null) {
            return;
        }
        progressBar.setIndeterminate(mode == Mode.INSTALLING);
        cancelView.setVisibility(mode == Mode.DOWNLOADING ? View.VISIBLE : View.GONE);
        if (mode != Mode.DOWNLOADING) {
            percentageView.setVisibility(View.GONE);
            setPauseStatusVisibility(View.GONE);
            if (previous == Mode.DOWNLOADING && actionListener != null) {
                actionListener.onCancelDismiss();
            }
        }
        if (mode == Mode.COMPLETED) {
            progressBar.setProgress(100);
        }
    }

    public void setTitleText(String text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public void setSubtitleText(String text) {
        if (subtitleView != null) {
            subtitleView.setText(text);
        }
    }

    public void setSubtitleVisibility(int visibility) {
        if (subtitleView != null) {
            subtitleView.setVisibility(visibility);
        }
    }

    public void setStatusText(String text) {
        informationView.setText(text == null ? "" : text);
    }

    /** "3.0 MB of 12 MB", and beside it "25%" in the percentage style. */
    public void setDownloadedBytes(long currentBytes, long totalBytes) {
        Context ctx = context.get();
        informationView.setText(ctx.getString(R.string.appmanager_install_progress_size_downloading,
                Formatter.formatShortFileSize(ctx, Math.max(currentBytes, 0)),
                Formatter.formatShortFileSize(ctx, Math.max(totalBytes, 0))));
        if (displayStyle == ProgressDisplayStyle.PERCENTAGE && totalBytes > 0) {
            percentageView.setText(Math.max(currentBytes, 0) * 100 / totalBytes + "%");
            percentageView.setVisibility(View.VISIBLE);
        } else {
            percentageView.setVisibility(View.GONE);
        }
    }

    /** Moves the bar toward percent over the next 200 ms. */
    public void setProgress(int percent) {
        targetProgress = percent;
        animationStartTime = clock.get().now();
        if (percent < progressBar.getProgress()) {
            progressBar.setProgress(percent);
        }
        scheduleAnimationUpdate(10);
    }

    void scheduleAnimationUpdate(long delayMs) {
        progressBar.removeCallbacks(animator);
        progressBar.postDelayed(animator, delayMs);
    }

    /** The "use mobile data" offer shown while a download waits for Wi-Fi. */
    public void setPauseStatusVisibility(int visibility) {
        if (mobileDataButton == null) {
            return;
        }
        if (visibility == View.VISIBLE && mobileDataButton.getVisibility() != View.VISIBLE
                && eventLogger != null) {
            eventLogger.logFlowEvent(AppManagerEvents.UiEvents.onUseMobileButtonShown);
        }
        mobileDataButton.setVisibility(visibility);
    }

    public void setNetworkSettingsVisibility(int visibility) {
        if (networkButton == null) {
            return;
        }
        if (visibility == View.VISIBLE && networkButton.getVisibility() != View.VISIBLE
                && eventLogger != null) {
            eventLogger.logFlowEvent(AppManagerEvents.UiEvents.onNetworkSettingsButtonShown);
        }
        networkButton.setVisibility(visibility);
    }

    public void setDownloadDetailsVisibility(int visibility) {
        if (downloadDetailsView != null) {
            downloadDetailsView.setVisibility(visibility);
        }
    }

    /** No connection: offer the network settings and, on the newer layout, the retry view. */
    public void showNoNetwork(GlyphButton networkButton, LinearLayout installFailureView) {
        networkButton.setVisibility(View.VISIBLE);
        if (installFailureView != null) {
            installFailureView.setVisibility(View.VISIBLE);
        }
    }
}
