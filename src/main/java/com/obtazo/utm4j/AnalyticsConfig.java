package com.obtazo.utm4j;

/**
 * Holds the subtitle and the collector flags that NeroAnalyticsManager.init reads. Both creation
 * paths default the flags to All.
 */
public class AnalyticsConfig {

    public AnalyticsConfig() {
        this.mUTMSubtitle = "Example Android Application";
        this.mAnalysisCollector = AnalysisCollector.All;
    }

    /**
     * Subtitle stays null unless the builder's subtitle() was called. Only the no-argument
     * constructor sets the default text.
     */
    public AnalyticsConfig(AnalyticsConfig.Builder builder){
        this.mUTMSubtitle = builder.subtitle;
        this.mAnalysisCollector = builder.analysisCollector;
    }

    /**
     * Get the subtitle string.
     * Default is "Example Android Application"
     */
    public String getUTMSubtitle() {
        return mUTMSubtitle;
    }

    public void setUTMSubtitle(String subtitle) {
        this.mUTMSubtitle = subtitle;
    }

    /**
     * Both collectors are enabled by default: All=Firebase(GA 4)|NeroUTM
     * @return The enabled collectors as AnalysisCollector flags.
     * <p><b>All=1:</b> Enable Firebase(GA 4) and Nero UTM (default).</p>
     * <p><b>GA4=2:</b> Enable Firebase(GA 4).</p>
     * <p><b>NeroUTM=4:</b> Enable Nero UTM.</p>
     */
    public int getAnalysisCollector() {
        return mAnalysisCollector;
    }

    /**
     * Set for taking effect locally. That means to enable/disable the below real collectors.
     * @param collectors The enabled collectors as AnalysisCollector flags.
     * <p><b>All=1:</b> Enable Firebase(GA 4) and Nero UTM (default).</p>
     * <p><b>GA4=2:</b> Enable Firebase(GA 4).</p>
     * <p><b>NeroUTM=4:</b> Enable Nero UTM.</p>
     */
    public void setAnalysisCollector(int collectors) {
        // Stored as given, with no check that the value is a known flag combination.
        this.mAnalysisCollector = collectors;
    }

    public static AnalyticsConfig.Builder builder() {
        return new AnalyticsConfig.Builder();
    }

    public static class Builder {
        private String subtitle;
        /**
         * Same default as the no-argument constructor, so builder-made configs also enable every
         * collector.
         */
        private int analysisCollector = AnalysisCollector.All;

        public AnalyticsConfig.Builder subtitle(String val) {
            subtitle = val;
            return this;
        }

        public AnalyticsConfig.Builder analysisCollector(int collector) {
            analysisCollector = collector;
            return this;
        }

        public AnalyticsConfig build() {
            return new AnalyticsConfig(this);
        }
    }

    private String mUTMSubtitle;
    private int mAnalysisCollector;
}
