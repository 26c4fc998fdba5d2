/*
 * Declares the Retrofit endpoints, each using a relative path from Const that is resolved against
 * the Retrofit base URL. Each response body is returned as a Gson JsonObject. Form methods send
 * url-encoded fields whose names must match the server's keys exactly. The two upload methods send
 * multipart requests with a map of named parts plus a list of file parts.
 */
package com.dalnorex.fnfexpense.util;

import com.dalnorex.fnfexpense.property.Const;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface RestJSON {
    @FormUrlEncoded
    @POST(Const.FNF_EXPENSE_LOGIN_URL)
    Call<JsonObject> doLogin(@Field("user_id")String userId, @Field("user_pwd") String userPwd, @Field("user_gubun") String userGubun, @Field("company_gubun") String companyGubun);

    /**
     * Registers the device, sending model, OS version, push token, app version, platform code and
     * user id as form fields.
     */
    @FormUrlEncoded
    @POST(Const.FNF_EXPENSE_DEVICE_URL)
    Call<JsonObject> doDevice(@Field("DEVICE_NM")String deviceNM, @Field("DEVICE_VER") String deviceVer, @Field("PUSH_ID") String pushId, @Field("APP_VER") String appVer, @Field("CD_PLATFORM") String platForm, @Field("user_id") String userId);

    @FormUrlEncoded
    @POST(Const.FNF_EXPENSE_PW_MODIFY_URL)
    Call<JsonObject> doPasswordModify(@Field("PWD")String pwd, @Field("user_id") String userId, @Field("transfer_type") String transferType, @Field("user_gubun") String userGubun, @Field("company_gubun") String companyGubun);

    /**
     * Sends the member id and phone number as the MEMBER and PHONE form fields.
     */
    @FormUrlEncoded
    @POST(Const.FNF_EXPENSE_PASSWORD_INIT_REQUEST)
    Call<JsonObject> doInitPassword(@Field("MEMBER")String user_id, @Field("PHONE") String phoneNumber);

    @FormUrlEncoded
    @POST(Const.FNF_EXPENSE_LOGOUT)
    Call<JsonObject> doLogout(@Field("user_id")String userId, @Field("transfer_type") String transferType, @Field("user_gubun") String userGubun, @Field("company_gubun") String companyGubun);

    @GET(Const.APK_VERSION_JSON_URL)
    Call<JsonObject> getVersion();

    @Multipart
    @POST(Const.FNF_EXPENSE_MODIFY_PHOTO)
    Call<JsonObject> postProfileInsert(@PartMap Map<String, RequestBody> data, @Part List<MultipartBody.Part> files);

    @Multipart
    @POST(Const.FNF_EXPENSE_BILL_POST_URL)
    Call<JsonObject> postInsert(@PartMap Map<String, RequestBody> data, @Part List<MultipartBody.Part> files);
}
