/*
 * Configures BaseTask with a fixed priority of -2 and no delay, passing config, storage and logger
 * straight to the base constructor.
 */
package com.yandex.metrica;

class StartupTask extends BaseTask {
    public StartupTask(final ReportConfig config, final ReportStorage storage, final ReportLogger logger) {
        super(config, storage, logger);
    }
    
    @Override
    protected long getPriority() {
        return -2;
    }
    
    @Override
    protected long getDelay() {
        return 0;
    }
}
