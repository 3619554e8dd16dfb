// Stand-in for the IDE plug-in's error description (host program, not rebuilt here).
package com.zalviren.intellij.plugin.preferences;

public class ErrorInfo {
    public static final class Details {
        public final String code;
        public final String message;
        public final String details;
        public final String hint;

        public Details(String code, String message, String details, String hint) {
            this.code = code;
            this.message = message;
            this.details = details;
            this.hint = hint;
        }
    }
}
