package com.rensalix.n5library.Audio;

import com.rensalix.n5library.N5Globals;
import com.rensalix.n5library.N5Information;

/**
 * Both methods report only whether the request was sent, not whether recording started. They check
 * the service, not the platform.
 */
public class AudioControl {
    /**
     * sends a request to the N5 to start recording audio.
     *
     * @return
     * 0 when the request was sent;
     * -1 when the service is not available.
     */
    public int startAudioRecording(){
        int rc = -1;

        if (N5Information.isServiceAvailable()) {
            N5Globals.getServiceClient().startAudioRecording();
            rc = 0;
        }

        return rc;
    }

    /**
     * sends a request to the N5 to stop recording audio.
     *
     * @return
     * 0 when the request was sent;
     * -1 when the service is not available.
     */
    public int stopAudioRecording(){
        int rc = -1;

        if (N5Information.isServiceAvailable()) {
            N5Globals.getServiceClient().stopAudioRecording();
            rc =  0;
        }

        return rc;
    }

}
