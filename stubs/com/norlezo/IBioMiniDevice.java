// Stand-in for the fingerprint scanner SDK (see BioMiniFactory): a scanner and its settings.
package com.norlezo;

public interface IBioMiniDevice {
    enum ParameterType {
        SENSITIVITY,
        TIMEOUT,
        SECURITY_LEVEL,
        FAST_MODE,
        TEMPLATE_TYPE
    }

    enum TemplateType {
        ISO19794_2(1);

        private final int value;

        TemplateType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    class Parameter {
        public final ParameterType type;
        public final long value;

        public Parameter(ParameterType type, long value) {
            this.type = type;
            this.value = value;
        }
    }

    class CaptureOption {
        public boolean captureImage;
    }

    class TemplateData {
        public final byte[] data;
        public final int quality;

        public TemplateData(byte[] data, int quality) {
            this.data = data;
            this.quality = quality;
        }
    }

    /** What the scanner saw of the finger; this stand-in tells nothing more. */
    class FingerState {
    }

    boolean setParameter(Parameter parameter);

    Parameter getParameter(ParameterType type);

    /** Waits up to the TIMEOUT parameter (milliseconds) for a finger; false when none came. */
    boolean captureSingle(CaptureOption option, CaptureResponder responder, boolean async);

    boolean abortCapturing();
}
