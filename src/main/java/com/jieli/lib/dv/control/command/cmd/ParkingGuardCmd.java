package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.a_2;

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
    public a_2<String, String> getParams() {
        a_2<String, String> params = new a_2<>();
        // Encoded as "1" or "0" to match the parsing below.
        params.put("par", parkingGuard ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // Only the string "1" enables parking guard. A missing "par" or any other value reads as
        // off.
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
