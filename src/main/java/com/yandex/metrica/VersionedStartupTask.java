/*
 * Like StartupTask, but with priority -1 and a getVersion override returning VERSION; the
 * constructor arguments go straight to BaseTask.
 */
package com.yandex.metrica;

class VersionedStartupTask extends BaseTask {
    /**
     * Returned as-is by getVersion.
     */
    static final String VERSION = "13";

    public VersionedStartupTask(final ReportConfig config, final ReportStorage storage, final ReportLogger logger) {
        super(config, storage, logger);
    }
    
    @Override
    protected long getPriority() {
        return -1;
    }
    
    @Override
    protected long getDelay() {
        return 0;
    }
    
    @Override
    protected String getVersion() {
        return VERSION;
    }
}
