/*
 * Switches parking guard on or off: parkingGuard goes out as par 1 or 0 in a VIDEO_PAR_CAR PUT,
 * and the reply's par replaces it.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 停车监控 命令
 */
public class ParkingGuardCmd extends BaseCmd {
    public boolean parkingGuard;

    public ParkingGuardCmd() {
        super("VIDEO_PAR_CAR", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("par", parkingGuard ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // Anything but the text 1 under par, a missing key included, reads as off, overwriting
        // what was sent.
        parkingGuard = "1".equals(response.optString("par"));
        return 0;
    }

    public boolean getParkingGuard() {
        return parkingGuard;
    }

    public void setParkingGuard(boolean parkingGuard) {
        this.parkingGuard = parkingGuard;
    }
}
