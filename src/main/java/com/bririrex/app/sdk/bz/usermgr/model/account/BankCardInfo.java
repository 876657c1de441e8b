/*
 * Holds one bank card record and turns its bank field into a display name through a static map
 * shared by all instances. Both getBankName methods first call loadBankNamesInfo with the SDK's
 * application context, then look up the map, returning null for a key with no entry.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.SdkManager;

import java.util.HashMap;

public class BankCardInfo {
    private static String TAG = "BankCardInfo";
    @JsonIgnore
    private static final HashMap<String, String> bankDic = new HashMap<>();
    @JsonIgnore
    private static boolean isLoaded;
    /**
     * 银行卡流水号
     */
    public String key;
    /**
     * 银行卡类型
     */
    public String cardType;
    /**
     * 银行卡所属银行
     */
    public String bank;
    public String[] messages;
    /**
     * 银行卡认证状态
     */
    public String stat;
    /**
     * 银行卡信息是否已验证通过
     */
    public boolean validated;

    public BankCardInfo() {
    }

    public BankCardInfo(String key) {
        this.key = key;
    }

    public String getBankName() {
        loadBankNamesInfo(SdkManager.getInstance().appContext);
        return bankDic.get(bank);
    }

    @JsonIgnore
    public static String getBankName(String bank) {
        loadBankNamesInfo(SdkManager.getInstance().appContext);
        return bankDic.get(bank);
    }

    /**
     * Synchronized so the isLoaded check and the map reset happen once across threads; a null
     * context returns early without setting isLoaded, so a later call with a context still runs.
     */
    public synchronized static void loadBankNamesInfo(Context context) {
        if (context == null) {
            return;
        }
        if (isLoaded) {
            return;
        }
        bankDic.clear();
        isLoaded = true;
    }
}
