/*
 * Exposes a native engine to Java through an abstract reader type. Static factories return readers
 * backed by CppProxy, which holds a handle to a native object and forwards each call to a JNI
 * method, passing that handle first. The methods fall into four groups: parameter get/set, JSON
 * load and save, processing runs (with or without in/out byte buffers), and result lookups.
 * Results can be read one at a time, as an EvalResult, or as JSON. The native object is released
 * once through _djinni_private_destroy, called either explicitly or from finalize.
 */
package com.cysatix.libs.dfreader;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callers get instances only from the static factories. Each of the four factories delegates to a
 * matching native static method on CppProxy.
 */
public abstract class DataFieldReader {
    /**
     * If native code builds the proxy with a zero handle, the CppProxy constructor throws
     * RuntimeException instead of returning a reader.
     */
    public static DataFieldReader create(String cmd) {
        return CppProxy.create(cmd);
    }

    /**
     * Static, so it acts on no reader instance. The int is the status code returned by native
     * code.
     */
    public static int setConfigAPIJson(String json) {
        return CppProxy.setConfigAPIJson(json);
    }

    public static DataFieldReader createFromConfigAPIJson(String producturl, int networkdeviceid) {
        return CppProxy.createFromConfigAPIJson(producturl, networkdeviceid);
    }

    /**
     * The QC variants add a location argument, as ints here and as URL strings in QC2.
     * configureFromConfigAPIJsonQC and configureFromConfigAPIJsonQC2 take the same location and
     * device arguments without the product URL, applying them to an existing reader.
     */
    public static DataFieldReader createFromConfigAPIJsonQC(String producturl, int examinationlocationid, int networkdeviceid) {
        return CppProxy.createFromConfigAPIJsonQC(producturl, examinationlocationid, networkdeviceid);
    }

    public static DataFieldReader createFromConfigAPIJsonQC2(String producturl, String examinationlocationurl, String networkdeviceurl) {
        return CppProxy.createFromConfigAPIJsonQC2(producturl, examinationlocationurl, networkdeviceurl);
    }

    /**
     * Returns the native int status rather than throwing, so callers must check it themselves.
     */
    public abstract int fromJson(String json);

    public abstract String toJson();

    /**
     * The return type is boxed Float, so null is possible. Unboxing it to float without a check
     * can throw NullPointerException.
     */
    public abstract Float getParamFloat(String paramName);

    public abstract int setParamFloat(String paramName, float fValue);

    public abstract String getParamString(String paramName);

    public abstract int setParamString(String paramName, String sValue);

    /**
     * idx is handed to native code unchanged along with the name. Its meaning and valid range are
     * decided there.
     */
    public abstract ArrayList<Float> getParamVectorOfFloat(String paramName, int idx);

    public abstract int setParamVectorOfFloat(String paramName, ArrayList<Float> vFValue, int idx);

    /**
     * Both buffers are byte[] even in the float variants, so float data travels as raw bytes that
     * the caller packs and unpacks. Each buffer has its own width, height and step triple. The
     * four variants differ only in which native entry point they reach.
     */
    public abstract int processFloatToFloat(String backendClassExtName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep);

    public abstract int processByteToByte(String backendClassExtName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep);

    public abstract int processFloatToByte(String backendClassExtName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep);

    public abstract int processByteToFloat(String backendClassExtName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep);

    /**
     * Takes no buffers and runs the named backend on the state the reader already holds, such as
     * parameters set earlier.
     */
    public abstract int process(String backendClassExtName);

    public abstract int configureFromConfigAPIJsonQC(int examinationlocationid, int networkdeviceid);

    public abstract int configureFromConfigAPIJsonQC2(String examinationlocationurl, String networkdeviceurl);

    public abstract Float getResultFloat(String resultName);

    public abstract String getResultString(String resultName);

    public abstract ArrayList<Float> getResultVectorOfFloat(String resultName, int idx);

    public abstract ArrayList<String> getResultVectorOfString(String resultName, int idx);

    /**
     * Gathers the results into one EvalResult of four maps. getResultJson returns the results as a
     * JSON string instead.
     */
    public abstract EvalResult getResult();

    public abstract String getResultJson();

    /**
     * Owns nothing but the native handle. Every instance method is a one-line call to a private
     * native method, with nativeRef passed first.
     */
    private static final class CppProxy extends DataFieldReader {
        /**
         * Final and checked non-zero at construction. Nothing resets it, so the same value is
         * passed on every call for the life of the proxy.
         */
        private final long nativeRef;
        /**
         * Makes release happen at most once, even if explicit destroy and finalize both run,
         * possibly on different threads.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * A zero handle is rejected here, so no proxy exists without a native object behind it.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }

            this.nativeRef = nativeRef;
        }

        /**
         * These back the public static methods of the outer class, which return their results
         * unchanged.
         */
        public static native DataFieldReader create(String cmd);

        public static native int setConfigAPIJson(String json);

        public static native DataFieldReader createFromConfigAPIJson(String producturl, int networkdeviceid);

        public static native DataFieldReader createFromConfigAPIJsonQC(String producturl, int examinationlocationid, int networkdeviceid);

        public static native DataFieldReader createFromConfigAPIJsonQC2(String producturl, String examinationlocationurl, String networkdeviceurl);

        /**
         * getAndSet(true) returns the previous value. Only the first caller sees false and calls
         * nativeDestroy, and later calls, including the one from finalize, do nothing.
         */
        public void _djinni_private_destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) {
                this.nativeDestroy(this.nativeRef);
            }

        }

        /**
         * If no explicit destroy came first, this frees the native object when the collector
         * finalizes the proxy. It then chains to Object.finalize.
         */
        protected void finalize() throws Throwable {
            this._djinni_private_destroy();
            super.finalize();
        }

        /**
         * The parameter names differ from the abstract ones (sjson vs json, procName vs
         * backendClassExtName), but types and order match.
         */
        public int fromJson(String sjson) {
            return this.native_fromJson(this.nativeRef, sjson);
        }

        public String toJson() {
            return this.native_toJson(this.nativeRef);
        }

        public Float getParamFloat(String paramName) {
            return this.native_getParamFloat(this.nativeRef, paramName);
        }

        public int setParamFloat(String paramName, float fValue) {
            return this.native_setParamFloat(this.nativeRef, paramName, fValue);
        }

        public String getParamString(String paramName) {
            return this.native_getParamString(this.nativeRef, paramName);
        }

        public int setParamString(String paramName, String sValue) {
            return this.native_setParamString(this.nativeRef, paramName, sValue);
        }

        public ArrayList<Float> getParamVectorOfFloat(String paramName, int idx) {
            return this.native_getParamVectorOfFloat(this.nativeRef, paramName, idx);
        }

        public int setParamVectorOfFloat(String paramName, ArrayList<Float> vectorFValue, int idx) {
            return this.native_setParamVectorOfFloat(this.nativeRef, paramName, vectorFValue, idx);
        }

        /**
         * procName is the abstract method's backendClassExtName. All nine arguments go to native
         * code in the declared order, after nativeRef.
         */
        public int processFloatToFloat(String procName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep) {
            return this.native_processFloatToFloat(this.nativeRef, procName, inbuffer, inwidth, inheight, instep, outbuffer, outwidth, outheight, outstep);
        }

        public int processByteToByte(String procName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep) {
            return this.native_processByteToByte(this.nativeRef, procName, inbuffer, inwidth, inheight, instep, outbuffer, outwidth, outheight, outstep);
        }

        public int processFloatToByte(String procName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep) {
            return this.native_processFloatToByte(this.nativeRef, procName, inbuffer, inwidth, inheight, instep, outbuffer, outwidth, outheight, outstep);
        }

        public int processByteToFloat(String procName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep) {
            return this.native_processByteToFloat(this.nativeRef, procName, inbuffer, inwidth, inheight, instep, outbuffer, outwidth, outheight, outstep);
        }

        public int process(String procName) {
            return this.native_process(this.nativeRef, procName);
        }

        public int configureFromConfigAPIJsonQC(int examinationlocationid, int networkdeviceid) {
            return this.native_configureFromConfigAPIJsonQC(this.nativeRef, examinationlocationid, networkdeviceid);
        }

        /**
         * The String named examinationLocationId fills the abstract method's
         * examinationlocationurl slot and is passed through as given.
         */
        public int configureFromConfigAPIJsonQC2(String examinationLocationId, String networkDeviceUrl) {
            return this.native_configureFromConfigAPIJsonQC2(this.nativeRef, examinationLocationId, networkDeviceUrl);
        }

        public Float getResultFloat(String resultName) {
            return this.native_getResultFloat(this.nativeRef, resultName);
        }

        public String getResultString(String resultName) {
            return this.native_getResultString(this.nativeRef, resultName);
        }

        public ArrayList<Float> getResultVectorOfFloat(String resultName, int idx) {
            return this.native_getResultVectorOfFloat(this.nativeRef, resultName, idx);
        }

        public ArrayList<String> getResultVectorOfString(String resultName, int idx) {
            return this.native_getResultVectorOfString(this.nativeRef, resultName, idx);
        }

        public EvalResult getResult() {
            return this.native_getResult(this.nativeRef);
        }

        public String getResultJson() {
            return this.native_getResultJson(this.nativeRef);
        }

        /**
         * Takes the handle as an argument. In this class, only _djinni_private_destroy calls it.
         */
        private native void nativeDestroy(long ref);

        /**
         * Each native_ method mirrors one public method of the same shape, plus the leading handle
         * argument.
         */
        private native int native_fromJson(long ref, String sjson);

        private native String native_toJson(long ref);

        private native Float native_getParamFloat(long ref, String paramName);

        private native int native_setParamFloat(long ref, String paramName, float fValue);

        private native String native_getParamString(long ref, String paramName);

        private native int native_setParamString(long ref, String paramName, String sValue);

        private native ArrayList<Float> native_getParamVectorOfFloat(long ref, String paramName, int idx);

        private native int native_setParamVectorOfFloat(long ref, String paramName, ArrayList<Float> vectorFValue, int idx);

        private native int native_processFloatToFloat(long ref, String procName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep);

        private native int native_processByteToByte(long ref, String procName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep);

        private native int native_processFloatToByte(long ref, String procName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep);

        private native int native_processByteToFloat(long ref, String procName, byte[] inbuffer, int inwidth, int inheight, int instep, byte[] outbuffer, int outwidth, int outheight, int outstep);

        private native int native_process(long ref, String procName);

        private native int native_configureFromConfigAPIJsonQC(long ref, int examinationlocationid, int networkdeviceid);

        private native int native_configureFromConfigAPIJsonQC2(long ref, String examinationLocationId, String networkDeviceUrl);

        private native Float native_getResultFloat(long ref, String resultName);

        private native String native_getResultString(long ref, String resultName);

        private native ArrayList<Float> native_getResultVectorOfFloat(long ref, String resultName, int idx);

        private native ArrayList<String> native_getResultVectorOfString(long ref, String resultName, int idx);

        private native EvalResult native_getResult(long ref);

        private native String native_getResultJson(long ref);
    }
}
