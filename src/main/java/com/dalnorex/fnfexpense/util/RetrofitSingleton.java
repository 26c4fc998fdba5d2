package com.dalnorex.fnfexpense.util;

import com.dalnorex.fnfexpense.property.Const;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit for the whole app. The server's address is the setting "fnfexpense.host" (a Java
 * system property), Const.FNF_EXPENSE_HOST when it is not set.
 */
public class RetrofitSingleton {
    private static RetrofitSingleton mInstance;
    private final RestJSON restJSON;

    private RetrofitSingleton() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("fnfexpense.host", Const.FNF_EXPENSE_HOST))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        restJSON = retrofit.create(RestJSON.class);
    }

    /**
     * Synchronized so two threads cannot each build an instance.
     */
    public synchronized static RetrofitSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new RetrofitSingleton();
        }
        return mInstance;
    }

    public RestJSON getRestJSON() {
        return restJSON;
    }
}
