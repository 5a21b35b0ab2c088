/*
 * Builds a RegMachine request from a map of device fields and hands it to the request factory,
 * which returns a future. parseResponse then reads the whole answer, un-gzips it when it is gzip
 * data, and checks the JSON status.
 */
package com.taldelor.api360.net.request;

import com.taldelor.api360.core.ConfigStore;
import com.taldelor.api360.core.RequestFactory;
import com.taldelor.api360.net.ResultFuture;
import com.taldelor.api360.utils.ByteText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers the device (app key, phone type, platform, system version, device id) after each
 * login; the answer's "status" is 200 when it was taken.
 */
public final class RegMachineRequest extends BaseRequest {

    public RegMachineRequest() {
        super("RegMachine");
    }

    /**
     * Each map entry becomes one request parameter, added in the map's iteration order.
     */
    public static ResultFuture send(Map<String, String> info, RequestFactory executor, ConfigStore settings) {
        RegMachineRequest request = new RegMachineRequest();
        for (Map.Entry<String, String> entry : info.entrySet())
            request.addParam(entry.getKey(), entry.getValue());
        return executor.submit(request);
    }

    @Override
    public boolean parseResponse(InputStream stream, long contentLength) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = stream.read(buf)) != -1)
                out.write(buf, 0, len);
            // A missing or non-integer status throws, as do read, gzip and JSON errors. Each of
            // these is caught below and yields false.
            return new JSONObject(ByteText.decode(unpack(out.toByteArray()))).getInt("status") == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
