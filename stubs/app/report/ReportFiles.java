// Stand-in for Crashlytics' crash report model (firebase-crashlytics), not served here: only the
// native app info and the process details that the crash report classes use.
package app.report;

public final class ReportFiles {
    private ReportFiles() {
    }

    /** What the native crash handler wrote about the app. */
    public static final class NativeAppInfo {
    }

    public static final class Session {
        public static final class Application {
            public static final class Execution {
                /** One process of the app: its name, pid, importance and whether it is the default one. */
                public static final class ProcessInfo {
                    private final String processName;
                    private final int pid;
                    private final int importance;
                    private final boolean defaultProcess;

                    private ProcessInfo(Builder builder) {
                        processName = builder.processName;
                        pid = builder.pid;
                        importance = builder.importance;
                        defaultProcess = builder.defaultProcess;
                    }

                    public static Builder builder() {
                        return new Builder();
                    }

                    public int getPid() {
                        return pid;
                    }

                    public static final class Builder {
                        private String processName;
                        private int pid;
                        private int importance;
                        private boolean defaultProcess;

                        public Builder setProcessName(String processName) {
                            this.processName = processName;
                            return this;
                        }

                        public Builder setPid(int pid) {
                            this.pid = pid;
                            return this;
                        }

                        public Builder setImportance(int importance) {
                            this.importance = importance;
                            return this;
                        }

                        public Builder setDefaultProcess(boolean defaultProcess) {
                            this.defaultProcess = defaultProcess;
                            return this;
                        }

                        /**
                         * This stub builds with any field unset, unlike the Crashlytics builder,
                         * which throws when a required field is missing.
                         */
                        public ProcessInfo build() {
                            return new ProcessInfo(this);
                        }
                    }
                }
            }
        }
    }
}
