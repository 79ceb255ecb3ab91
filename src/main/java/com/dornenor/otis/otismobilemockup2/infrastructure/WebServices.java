/*
 * Declares the HTTP contract that a Retrofit client uses for token requests, tour sales,
 * transfer-plan passenger lists, service vouchers, individual shop records, exchange rates and
 * accounting Z reports. Retrofit generates the implementation, and each method returns an
 * unexecuted Call that the caller runs with execute or enqueue. Every response arrives as a raw
 * Gson JsonElement, which the caller unpacks itself. Apart from the two token methods, every
 * endpoint takes the Authorization header value as its first argument, so the interface keeps no
 * session state of its own. StepInfo, StepsPayload and PassengerInfo are plain field holders for
 * step and passenger data.
 */
package com.dornenor.otis.otismobilemockup2.infrastructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit resolves each relative path against the base URL given to its builder, and a path
 * without a leading slash is appended to that base's path. Classes nested in an interface are
 * implicitly public and static, so callers use them as WebServices.StepInfo and so on without an
 * outer instance.
 */
public interface WebServices {

    /**
     * Sends grant_type, username and password as a form-encoded body. Retrofit treats a
     * Content-Type header parameter specially: it uses that value as the body's media type in
     * place of the form-encoded default, so the string passed as content decides what the server
     * is told it receives. A null header value is left out of the request.
     */
    @FormUrlEncoded
    @POST("api/token")
    Call<com.google.gson.JsonElement> getToken(
            @Header("Language") String language,
            @Header("Content-Type") String content,
            @Field("grant_type") String grant,
            @Field("username") String username,
            @Field("password") String password
    );

    /**
     * Has the same form body as getToken plus one device field, sent to its own token path. The
     * wire name mobildeviceid is part of the request contract, so renaming the Java parameter is
     * harmless, but editing the annotation string changes what the server receives.
     */
    @FormUrlEncoded
    @POST("api/getTokenMobile")
    Call<com.google.gson.JsonElement> getTokenMobile(
            @Header("Language") String language,
            @Header("Content-Type") String content,
            @Field("grant_type") String grant,
            @Field("username") String username,
            @Field("password") String password,
            @Field("mobildeviceid") String mobileDeviceId
    );

    /**
     * Both ids travel as query parameters. A null argument makes Retrofit leave that parameter out
     * of the URL entirely rather than send an empty value.
     */
    @GET("api/api/TourSale/GetTourSearchCache")
    Call<com.google.gson.JsonElement> GetTourSearchCache(@Header("Authorization") String auth,
                                         @Query("guideId") String guideId,
                                         @Query("hotelIds") String hotelIds);

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment of the configured base URL, unlike the relative paths elsewhere in this interface.
     * All eleven filters are string form fields, so dates and flags must already be formatted by
     * the caller, and any null field is dropped from the body.
     */
    @FormUrlEncoded
    @POST("/api/api/TourSale/SearchTour")
    Call<com.google.gson.JsonElement> searchTour(@Header("Authorization") String auth,
                                       @Field("Guide") String guide,
                                       @Field("Market") String market,
                                       @Field("Hotel") String hotel,
                                       @Field("Area") String area,
                                       @Field("TourDateStart") String tourDateStart,
                                       @Field("TourDateEnd") String tourDateEnd,
                                       @Field("SaleDate") String saleDate,
                                       @Field("TourType") String tourType,
                                       @Field("IsOfficeSale") String isOfficeSale,
                                       @Field("PromotionId") String promotionId,
                                       @Field("TourId") String tourId);

    /**
     * The date and langId values are passed through verbatim, so their format is whatever text the
     * caller builds.
     */
    @GET("api/api/TourTransferPlan/GetGuideDuties")
    Call<com.google.gson.JsonElement> GetGuideDuties(@Header("Authorization") String auth,
                                     @Query("guideId") String guideId,
                                     @Query("date") String date,
                                     @Query("langId") String langId);

    /**
     * The whole sale travels as one string in the single data form field, which Retrofit
     * URL-encodes. No serialization happens here, so the caller must produce that text before the
     * call.
     */
    @FormUrlEncoded
    @POST("api/api/TourSale/SaveMobileSale")
    Call<com.google.gson.JsonElement> SaveMobileSale(@Header("Authorization") String auth,
                                     @Field("data") String data);

    /**
     * This is a GET, so the note text is URL-encoded into the query string rather than sent in a
     * body.
     */
    @GET("api/api/TourSale/UpdateSaleNoteforMobile")
    Call<com.google.gson.JsonElement> UpdateSaleNoteforMobile(@Header("Authorization") String auth,
                                                    @Query("TourSaleId") String tourSaleId,
                                                    @Query("Note") String note);

    /**
     * The Java parameter arrAndDepPlanId is sent under the query name planId, and type is sent
     * under typeInt. Only the annotation strings matter on the wire.
     */
    @GET("api/api/TourTransferPlan/GetArrAndDepPaxes")
    Call<com.google.gson.JsonElement> GetArrAndDepPaxes(@Header("Authorization") String auth,
                                        @Query("planId") String arrAndDepPlanId,
                                        @Query("hotelId") String hotelId,
                                        @Query("typeInt") String type
    );

    /**
     * Takes the same planId and typeInt query values as GetArrAndDepPaxes but has no hotelId
     * parameter.
     */
    @GET("api/api/TourTransferPlan/GetArrAndDepHotelListForMobile")
    Call<com.google.gson.JsonElement> GetArrAndDepHotelListForMobile(@Header("Authorization") String auth,
                                                     @Query("planId") String arrAndDepPlanId,
                                                     @Query("typeInt") String type
    );

    /**
     * The lookup id is sent under the capitalized query name Id, the same name GetInterPaxes uses.
     */
    @GET("api/api/TourTransferPlan/GetInter")
    Call<com.google.gson.JsonElement> GetInter(@Header("Authorization") String auth,
                               @Query("Id") String interId
    );

    /**
     * hotelIds is a single string, so any set of hotels must already be joined into one value by
     * the caller.
     */
    @GET("api/api/TourTransferPlan/GetBirthDays")
    Call<com.google.gson.JsonElement> GetBirthDays(@Header("Authorization") String auth,
                                   @Query("hotelIds") String hotelIds,
                                   @Query("date") String date
    );

    /**
     * Shares the capitalized Id query name with GetInter and takes nothing else besides the
     * header.
     */
    @GET("api/api/TourTransferPlan/GetInterPaxes")
    Call<com.google.gson.JsonElement> GetInterPaxes(@Header("Authorization") String auth,
                                    @Query("Id") String interId
    );

    /**
     * This query name is the capitalized TypeInt, while the hotel and pax lookups use typeInt.
     * Retrofit sends each name exactly as annotated, so each annotation must keep its own
     * spelling.
     */
    @GET("api/api/TourTransferPlan/GetTourEventDetail")
    Call<com.google.gson.JsonElement> GetTourEventDetail(@Header("Authorization") String auth,
                                         @Query("ids") String ids,
                                         @Query("TypeInt") String typeInt
    );

    /**
     * Voucher, date and hotelId all go as query strings, and a null argument drops that parameter
     * from the URL.
     */
    @GET("api/api/TourTransferPlan/GetVoucherForGoShow")
    Call<com.google.gson.JsonElement> GetVoucherForGoShow(@Header("Authorization") String auth,
                                          @Query("voucher") String voucher,
                                          @Query("date") String date,
                                          @Query("hotelId") String hotelId
    );

    /**
     * Both ids go in the query string of a GET, and no request body is sent.
     */
    @GET("api/api/TourTransferPlan/SetGoShowOnMobile")
    Call<com.google.gson.JsonElement> SetGoShowOnMobile(@Header("Authorization") String auth,
                                        @Query("planId") String planId,
                                        @Query("voucherId") String voucherId
    );

    /**
     * Takes the same planId and hotelId pair as GetArrAndDepPaxes but no type parameter.
     */
    @GET("api/api/TourTransferPlan/GetTourPaxes")
    Call<com.google.gson.JsonElement> GetTourPaxes(@Header("Authorization") String auth,
                                   @Query("planId") String planId,
                                   @Query("hotelId") String hotelId
    );

    /**
     * ids is one string, so several ids must be joined by the caller. typeInt here is lower case,
     * unlike the TypeInt used by GetTourEventDetail.
     */
    @GET("api/api/TourTransferPlan/GetHotelListForMobile")
    Call<com.google.gson.JsonElement> GetHotelListForMobile(@Header("Authorization") String auth,
                                            @Query("guideId") String guideId,
                                            @Query("ids") String ids,
                                            @Query("typeInt") String typeInt
    );


    /**
     * Posts to the path ending in Repot, while SaveGuideMeetingTimeAndReport posts the same ten
     * form fields to the path ending in Report. The two are separate routes on the server, so
     * moving a caller from one method to the other changes the endpoint it reaches. The Java
     * parameter report is sent as the Note field.
     */
    @FormUrlEncoded
    @POST("api/api/TourTransferPlan/SaveGuideMeetingTimeAndRepot")
    Call<com.google.gson.JsonElement> SaveGuideMeetingTimeAndRepot(
            @Header("Authorization") String auth,
            @Field("WorkNo") String workNo,
            @Field("Guide") String guide,
            @Field("TypeInt") String typeInt,
            @Field("Note") String report,
            @Field("IsReport") String isReport,
            @Field("Action") String action,
            @Field("Plate") String plate,
            @Field("State") String state,
            @Field("RelatedId") String relatedId,
            @Field("TourDate") String tourDate
    );

    /**
     * Uses typeId as its query name, where the other pax lookups use typeInt.
     */
    @GET("api/api/TourTransferPlan/GetColAndDelPaxes")
    Call<com.google.gson.JsonElement> GetColAndDelPaxes(@Header("Authorization") String auth,
                                        @Query("planId") String planId,
                                        @Query("hotelId") String hotelId,
                                        @Query("typeId") String typeId
    );

    /**
     * A single-parameter lookup keyed by infoPlanId alone.
     */
    @GET("api/api/TourTransferPlan/GetInfoPaxes")
    Call<com.google.gson.JsonElement> GetInfoPaxes(@Header("Authorization") String auth,
                                   @Query("infoPlanId") String infoPlanId
    );

    /**
     * Three separate dates go as strings. Each one is only URL-encoded into the query, so its text
     * must already be in the format the server parses.
     */
    @GET("api/api/TourSale/GetPromotions")
    Call<com.google.gson.JsonElement> GetPromotions(@Header("Authorization") String auth,
                                    @Query("hotelId") String hotelId,
                                    @Query("marketId") String marketId,
                                    @Query("tourSaleDate") String tourSaleDate,
                                    @Query("tourStartDate") String tourStartDate,
                                    @Query("tourEndDate") String tourEndDate
    );

    /**
     * The change set travels as one string in the jsonStr form field. UpdateArrAndDepPlanNoShow
     * and UpdateInfoPlanNoShow have the same single-field shape, so at this layer only the path
     * tells the three apart.
     */
    @FormUrlEncoded
    @POST("api/api/TourTransferPlan/UpdateNoShow")
    Call<com.google.gson.JsonElement> UpdateNoShow(@Header("Authorization") String auth,
                                   @Field("jsonStr") String jsonStr
    );


    /**
     * Uses the same jsonStr-only form body as UpdateNoShow, sent to the arrival-and-departure plan
     * path.
     */
    @FormUrlEncoded
    @POST("api/api/TourTransferPlan/UpdateArrAndDepPlanNoShow")
    Call<com.google.gson.JsonElement> UpdateArrAndDepPlanNoShow(@Header("Authorization") String auth,
                                                @Field("jsonStr") String jsonStr
    );

    /**
     * Unlike UpdateSaleNoteforMobile, this is a POST, so the note goes URL-encoded in the request
     * body next to the IncResNo field.
     */
    @FormUrlEncoded
    @POST("api/api/TourTransferPlan/AddArrivalNoteforMobile")
    Call<com.google.gson.JsonElement> AddArrivalNoteforMobile(@Header("Authorization") String auth,
                                              @Field("IncResNo") String incResNo,
                                              @Field("Note") String note
    );


    /**
     * Uses the same jsonStr-only body shape as the other no-show updates, sent to the info-plan
     * path.
     */
    @FormUrlEncoded
    @POST("api/api/TourTransferPlan/UpdateInfoPlanNoShow")
    Call<com.google.gson.JsonElement> UpdateInfoPlanNoShow(@Header("Authorization") String auth,
                                           @Field("jsonStr") String jsonStr
    );

    /**
     * Every value is a string, including flags such as IsReport and State, so the caller chooses
     * their text. Form fields are written in parameter order, and any null value is left out of
     * the body.
     */
    @FormUrlEncoded
    @POST("api/api/TourTransferPlan/SaveGuideMeetingTimeAndReport")
    Call<com.google.gson.JsonElement> SaveGuideMeetingTimeAndReport(@Header("Authorization") String auth,
                                                    @Field("WorkNo") String workNo,
                                                    @Field("Guide") String guide,
                                                    @Field("TypeInt") String typeInt,
                                                    @Field("Note") String note,
                                                    @Field("IsReport") String isReport,
                                                    @Field("Action") String action,
                                                    @Field("Plate") String plate,
                                                    @Field("State") String state,
                                                    @Field("RelatedId") String relatedId,
                                                    @Field("TourDate") String tourDate
    );

    /**
     * HotelId is capitalized while date, guideId and areaId are not, and Retrofit sends each name
     * exactly as written.
     */
    @GET("api/api/GSpeakTime/GetSpeakTimeForMobile")
    Call<com.google.gson.JsonElement> GetSpeakTimeForMobile(@Header("Authorization") String auth,
                                            @Query("HotelId") String hotelId,
                                            @Query("date") String date,
                                            @Query("guideId") String guideId,
                                            @Query("areaId") String areaId);

    /**
     * Latitude and longitude are strings, so the caller fixes their decimal text before the call.
     * For example, 41.38 and a locale form such as 41,38 reach the server as different values.
     */
    @GET("api/api/RepresentativeLocation/Insert")
    Call<com.google.gson.JsonElement> Insert(@Header("Authorization") String auth,
                             @Query("locationDate") String locationDate,
                             @Query("guideId") String guideId,
                             @Query("latitude") String latitude,
                             @Query("longitude") String longitude);

    /**
     * Parameterless select lists like this one send only the Authorization header.
     */
    @GET("api/api/Guide/GetSelectList")
    Call<com.google.gson.JsonElement> GetGuideSelectList(@Header("Authorization") String auth);

    /**
     * Sends only the Authorization header, with no query parameters.
     */
    @GET("api/api/ServiceVoucherNew/GetOperatorSelectList")
    Call<com.google.gson.JsonElement> GetOperatorSelectList(@Header("Authorization") String auth);

    /**
     * lastGetDate is passed through as given, and a null value removes it from the query.
     */
    @GET("api/api/Area/GetSpecialSelectList")
    Call<com.google.gson.JsonElement> GetSpecialSelectList(@Header("Authorization") String auth, @Query("lastGetDate") String lastGetDate);

    /**
     * The company type filter goes as the query parameter type, with its text chosen by the
     * caller.
     */
    @GET("api/api/Company/GetSelectListByType")
    Call<com.google.gson.JsonElement> GetCompanySelectListByType(@Header("Authorization") String auth, @Query("type") String type);

    /**
     * The service type filter is sent under the query name serType.
     */
    @GET("api/api/Service/GetSelectListByType")
    Call<com.google.gson.JsonElement> GetServiceSelectListByType(@Header("Authorization") String auth, @Query("serType") String serType);

    /**
     * The Java parameter companyId is sent under the query name Ids. GetSteps, GetStepDetail and
     * IsCompanyUserValid send the company under that same name.
     */
    @GET("api/api/ServiceVoucherNew/GetCompanyUsers")
    Call<com.google.gson.JsonElement> GetCompanyUsers(@Header("Authorization") String auth, @Query("Ids") String companyId, @Query("stepId") String stepId);

    /**
     * Sends four form fields: Ids carries voucherIds, StepId and Action are strings, and the
     * payload goes as one string in the lower-case jsonstr field, unlike the jsonStr field of the
     * no-show updates.
     */
    @FormUrlEncoded
    @POST("api/api/ServiceVoucherNew/CreateServiceVoucher")
    Call<com.google.gson.JsonElement> CreateServiceVoucher(@Header("Authorization") String auth, @Field("Ids") String voucherIds, @Field("StepId") String stepId, @Field("Action") String action, @Field("jsonstr") String jsonStr);


    /**
     * Username and password are query parameters, so they become part of the encoded request URL
     * rather than a form body.
     */
    @GET("api/api/ServiceVoucherNew/IsCompanyUserValid")
    Call<com.google.gson.JsonElement> IsCompanyUserValid(@Header("Authorization") String auth, @Query("Ids") String companyId, @Query("stepId") String stepId, @Query("username") String username, @Query("password") String password);

    /**
     * Sends only the company under Ids. GetStepDetail adds stepId to narrow the lookup to one
     * step.
     */
    @GET("api/api/ServiceVoucherNew/GetSteps")
    Call<com.google.gson.JsonElement> GetSteps(@Header("Authorization") String auth, @Query("Ids") String companyId);

    /**
     * Takes the same Ids and stepId pair as GetCompanyUsers, on the step detail path.
     */
    @GET("api/api/ServiceVoucherNew/GetStepDetail")
    Call<com.google.gson.JsonElement> GetStepDetail(@Header("Authorization") String auth, @Query("Ids") String companyId, @Query("stepId") String stepId);

    class StepInfo {
        public int    STP_ID;
        public int    STP_SHOPREF;
        public int    STP_COMPANY;
        /**
         * A byte holds -128 to 127, so an order value above 127 does not fit in this field.
         */
        public byte   STP_ORDER;
        /**
         * java.sql.Time holds a time of day, and its toString form is hh:mm:ss.
         */
        public Time   STP_VIEWTIME;
        /**
         * Also a byte, so it shares the -128 to 127 range of STP_ORDER.
         */
        public byte   STP_STATE;
        /**
         * Unlike the STP_ fields, name is lower case, so under default Gson naming it matches a
         * JSON key spelled exactly name.
         */
        public String name;
        public String STP_NOTE;
        public int    STP_ADULTCOUNT;
        public int    STP_CHILDCOUNT;
        public int    STP_INFANTCOUNT;
        public int    STP_STATUS;
    }

    class StepsPayload {
        @Expose
        @SerializedName("Steps")
        public ArrayList<StepInfo> Steps;

        /**
         * Stores the caller's list itself, not a copy, so later changes to that list show up in
         * the payload. A null list leaves Steps null, which default Gson omits from its output.
         */
        public StepsPayload(ArrayList<StepInfo> steps) {
            this.Steps = steps;
        }
    }

    /**
     * Sends only the Authorization header.
     */
    @GET("api/api/Promotion/GetSelectList")
    Call<com.google.gson.JsonElement> GetPromotionSelectList(@Header("Authorization") String auth);

    /**
     * Overloaded with the currency GetSelectList below. Java picks the method by argument count,
     * so the two-argument form reaches the company path with CMP_Type, and the one-argument form
     * reaches the currency path.
     */
    @GET("api/api/Company/GetSelectList")
    Call<com.google.gson.JsonElement> GetSelectList(@Header("Authorization") String auth, @Query("CMP_Type") String type);

    /**
     * The one-argument overload, which reaches the currency list path.
     */
    @GET("api/api/Currency/GetSelectList")
    Call<com.google.gson.JsonElement> GetSelectList(@Header("Authorization") String auth);

    /**
     * Sends only the Authorization header, with no filter.
     */
    @GET("api/api/Company/GetCompanyCodeSelectList")
    Call<com.google.gson.JsonElement> GetCompanyCodeSelectList(@Header("Authorization") String auth);

    /**
     * Filters companies by the guideId query value.
     */
    @GET("api/api/Company/GetSelectListByGuide")
    Call<com.google.gson.JsonElement> GetSelectListByGuide(@Header("Authorization") String auth, @Query("guideId") String guideId);

    /**
     * The only identifying input is the Authorization value, so whose info comes back depends on
     * that header alone.
     */
    @GET("api/api/User/GetMyInfo")
    Call<com.google.gson.JsonElement> GetMyInfo(@Header("Authorization") String auth);

    /**
     * The favourite list is keyed by guideId.
     */
    @GET("api/api/Company/GetFavouriteShopList")
    Call<com.google.gson.JsonElement> GetFavouriteShopList(@Header("Authorization") String auth, @Query("guideId") String guideId);

    /**
     * Sends two identifiers, touristId and resNo, and a null one is dropped from the query.
     */
    @GET("api/api/IndShop/GetTouristInfo")
    Call<com.google.gson.JsonElement> GetTouristInfo(@Header("Authorization") String auth, @Query("touristId") String touristId, @Query("resNo") String resNo);

    /**
     * The Java parameter companyId is sent under the plural query name companyIds.
     */
    @GET("api/api/Company/AddtoFavouriteCompany")
    Call<com.google.gson.JsonElement> AddtoFavouriteCompany(@Header("Authorization") String auth, @Query("companyIds") String companyId, @Query("guideId") String guideId);

    /**
     * Two overloads share this path. This one queries by guideId and a begindate to endDate range,
     * and the next queries by a single id. Each sends only the parameters of the overload called,
     * and the mixed-case begindate is spelled as annotated.
     */
    @GET("api/api/IndShop/GetIndShopDetailForMobile")
    Call<com.google.gson.JsonElement> GetIndShopDetailForMobile(@Header("Authorization") String auth, @Query("guideId") String guideId, @Query("begindate") String begindate, @Query("endDate") String endDate);

    /**
     * The single-id overload of the same path, sending only id.
     */
    @GET("api/api/IndShop/GetIndShopDetailForMobile")
    Call<com.google.gson.JsonElement> GetIndShopDetailForMobile(@Header("Authorization") String auth, @Query("id") String id);

    /**
     * Sends the lookup key under the query name id.
     */
    @GET("api/api/IndShop/GetGuideInfo")
    Call<com.google.gson.JsonElement> GetGuideInfo(@Header("Authorization") String auth, @Query("id") String id);

    /**
     * Uses guideId as its query name, while GetGuideHotel sends the same kind of value as id.
     */
    @GET("api/api/IndShop/GetGuideMarkets")
    Call<com.google.gson.JsonElement> GetGuideMarkets(@Header("Authorization") String auth, @Query("guideId") String guideId);

    /**
     * The Java parameter guideId is sent under the query name id.
     */
    @GET("api/api/IndShop/GetGuideHotel")
    Call<com.google.gson.JsonElement> GetGuideHotel(@Header("Authorization") String auth, @Query("id") String guideId);

    /**
     * Filters the in-house list by hotelId and marketId, and either is dropped when null.
     */
    @GET("api/api/IndShop/GetInHouseList")
    Call<com.google.gson.JsonElement> GetInHouseList(@Header("Authorization") String auth, @Query("hotelId") String hotelId, @Query("marketId") String marketId);

    /**
     * The URL comes from the path string, not the Java method name. paxId and tourId go as query
     * values.
     */
    @GET("api/api/TourSale/GetInhoseListByPaxIdForMobile")
    Call<com.google.gson.JsonElement> GetInhouseListByPaxIdForMobile(@Header("Authorization") String auth, @Query("paxId") String paxId, @Query("tourId") String tourId);


    /**
     * Retrofit turns the primitive and Time arguments into form text with toString: a boolean
     * becomes true or false, a double such as 2.0 becomes 2.0, and a Time becomes hh:mm:ss.
     * Primitives can never be null, so those fields are always sent, while String and Time fields
     * drop out when null. StrPaxes and StrSteps carry already-serialized text built by the caller.
     */
    @POST("api/api/IndShop/SaveForMobile")
    @FormUrlEncoded
    Call<com.google.gson.JsonElement> postIndShop(@Header("Authorization") String auth,
                                  @Field("IND_ID") int shopId,
                                  @Field("IND_SHOPDATE") String shopDate,
                                  @Field("IND_GUIDEREF") int guideRef,
                                  @Field("IND_MARKETGROUPREF") int marketGroupRef,
                                  @Field("IND_MARKETREF") int marketRef,
                                  @Field("IND_AREAREF") int areaRef,
                                  @Field("IND_HOTELREF") int hotelRef,
                                  @Field("IND_NOTE") String indNote,
                                  @Field("IND_ISREPEAT") boolean isRepeat,
                                  @Field("IND_INFMINAGE") double infMinAge,
                                  @Field("IND_INFMAXAGE") double infMaxAge,
                                  @Field("IND_CHLMINAGE") double chlMinAge,
                                  @Field("IND_AGE_EE") boolean ageEe,
                                  @Field("IND_SHOPPICKUPTIME") Time pickupTime,
                                  @Field("StrPaxes") String strPaxes,
                                  @Field("IND_ROWVERSION") int rowVersion,
                                  @Field("StrSteps") String strSteps,
                                  @Field("IND_VOUCHER") String indVoucher,
                                  @Field("IND_STATUS") int indStatus,
                                  @Field("ID") int id,
                                  @Field("Action") int action
    );

    /**
     * Every scalar is a string form field, including the one named Content-Type, which travels in
     * the body like the rest. SERVICES[] is repeated once per list element in list order: three
     * entries add it three times, an empty or null list adds none, null entries are skipped, and
     * the brackets are percent-encoded in the field name.
     */
    @FormUrlEncoded
    @POST("api/api/TourSteps/Save")
    Call<com.google.gson.JsonElement> postTourSteps(@Header("Authorization") String auth,
                                    @Field("IND_ID") String indId,
                                    @Field("STEP_ORDER") String stepOrder,
                                    @Field("STEP_TIME") String stepTime,
                                    @Field("COMPANYREF") String companyRef,
                                    @Field("SERVICEREF") String serviceRef,
                                    @Field("STATUS") String status,
                                    @Field("CREATEDBY") String createdBy,
                                    @Field("CREATEDDATE") String createdDate,
                                    @Field("MODIFIEDDATE") String modifiedDate,
                                    @Field("MODIFIEDBY") String modifiedBy,
                                    @Field("ID") String id,
                                    @Field("Action") String action,
                                    @Field("Content-Type") String contentType,
                                    @Field("SERVICES[]") List<String> services
    );

    class PassengerInfo {
        @Expose public int ID;
        @Expose public int PAX_SOURCEREF;
        @Expose public String PAX_AGEGROUP;
        @Expose public String PAX_TOURISTREF;
        @Expose public int PAX_OPRID;
        @Expose public String PAX_OPRNAME;
        @Expose public int PAX_OPRTYPE;
        @Expose public String PAX_RESNO;
        @Expose public String PAX_NAME;
        @Expose public String PAX_BIRTHDAY;
        @Expose public String PAX_PASSPORT;
        @Expose public String PAX_ROOM;
        @Expose public String PAX_PHONE;
        @Expose public String PAX_GENDER;
        @Expose public int PAX_STATUS;
        @Expose public int PAX_ROWVERSION;
        @Expose public int Action;
        @Expose public String  PAX_CHECKOUT_DATE;
        /**
         * ID and PAX_ID are separate fields, each serialized under its own name, and nothing in
         * this class links their values.
         */
        @Expose public int PAX_ID;

        public String hotelname;
    }


    /**
     * Looks up by the voucher query value alone.
     */
    @GET("api/api/TourSale/GetVoucherDetail")
    Call<com.google.gson.JsonElement> GetVoucherDetail(@Header("Authorization") String auth, @Query("voucher") String voucher);


    /**
     * All eight filters are optional at this layer, because any null argument is omitted from the
     * query. A call that sets only guideId sends just that one parameter besides the header.
     */
    @GET("api/api/TourSale/GetTourDetailForMobile")
    Call<com.google.gson.JsonElement> GetTourDetailForMobile(@Header("Authorization") String auth,
                                         @Query("guideId") String guideId,
                                         @Query("begindate") String begindate,
                                         @Query("endDate") String endDate,
                                         @Query("saleDate") String saleDate,
                                         @Query("voucher") String voucher,
                                         @Query("tourId")String tourId,
                                             @Query("statusId")String statusId,
                                             @Query("saleEndDate")String saleEndDate);


    /**
     * vouchers is one string, so several vouchers must already be joined. market is dropped when
     * null like the others.
     */
    @GET("api/api/TourSale/GetInHouseListForMobile")
    Call<com.google.gson.JsonElement> GetInHouseListForMobile(@Header("Authorization") String auth,
                                         @Query("hotelId") String hotelId,
                                         @Query("saleDate") String saleDate,
                                         @Query("tourId")String tourId,
                                         @Query("vouchers")String vouchers,@Query("market")String market);


    /**
     * Filters hotels by the areaId query value.
     */
    @GET("api/api/Hotel/GetHotelSelectListByAreaRef")
    Call<com.google.gson.JsonElement> GetHotelSelectListByAreaRef(@Header("Authorization") String auth,@Query("areaId") String areaId);

    /**
     * Sends the guide under the query name guide, not guideId.
     */
    @GET("api/api/TourSale/GetHotelsMobile")
    Call<com.google.gson.JsonElement> GetHotelsMobile(@Header("Authorization") String auth,@Query("guide") String guide, @Query("saleDate")String saleDate);

    /**
     * Looks up by the voucher query value alone.
     */
    @GET("api/api/TourSale/GetMobileVoucher")
    Call<com.google.gson.JsonElement> GetMobileVoucher(@Header("Authorization") String auth,@Query("voucher") String voucher);

    /**
     * Sends only the Authorization header.
     */
    @GET("api/api/TourDefinition/GetSelectList")
    Call<com.google.gson.JsonElement> GetTourSelectList(@Header("Authorization") String auth);

    /**
     * guideId is the only query value, and the result comes back inside the JsonElement.
     */
    @GET("api/api//TourSale/GetMaxGuideVoucherNumber")
    Call<com.google.gson.JsonElement> GetMaxGuideVoucherNumber(@Header("Authorization") String auth, @Query("guideId") String guideId);

    /**
     * Has the same guideId-only shape as GetMaxGuideVoucherNumber, on its own path.
     */
    @GET("api/api/TourSale/GetMaxPortAventuraTicketNumber")
    Call<com.google.gson.JsonElement> GetMaxPortAventuraTicketNumber(@Header("Authorization") String auth, @Query("guideId") String guideId);

    /**
     * Uses the same single data form field shape as SaveMobileSale, so the caller serializes the
     * request text first.
     */
    @FormUrlEncoded
    @POST("api/api/TourSale/ApplyPromotionMobile")
    Call<com.google.gson.JsonElement> ApplyPromotionMobile(@Header("Authorization") String auth,
                                           @Field("data") String data
    );


    /**
     * Looks up by serialNo alone.
     */
    @GET("api/api/Coupon/GetBySerialNoForMobile")
    Call<com.google.gson.JsonElement> GetBySerialNoForMobile(@Header("Authorization") String auth,
                                                                 @Query("serialNo") String serialNo);

    /**
     * The Java parameter reservationId is sent as saleId, the same query name GetMobileCancelRules
     * uses.
     */
    @GET("api/api/TourSaleCancel/CalculateCancelFee")
    Call<com.google.gson.JsonElement> CalculateCancelFee(
            @Header("Authorization") String auth,
            @Query("cancelReasonId") String cancelReasonId,
            @Query("saleId") String reservationId
    );

    /**
     * Amount and every other value is a string form field, so the caller chooses the decimal text.
     * Each of the eight fields is dropped on its own when null.
     */
    @FormUrlEncoded
    @POST("api/api/TourSaleCancel/CancelMobile")
    Call<com.google.gson.JsonElement> CancelMobile(
            @Header("Authorization") String auth,
            @Field("GuideId") String guideId,
            @Field("CancelConditionId") String cancelConditionId,
            @Field("Note") String note,
            @Field("ChangeVoucher") String changeVoucher,
            @Field("TourSaleId") String tourSaleId,
            @Field("Amount") String amount,
            @Field("CurrencyId") String currencyId,
            @Field("PaymentType") String paymentType);


    /**
     * Sends username and password in the query string of a GET, alongside the registration number.
     */
    @GET("api/api/AccountingZReportMobile/CreateZReport")
    Call<com.google.gson.JsonElement> CreateZReport(
            @Header("Authorization") String auth,
            @Query("guideRegistrationNumber") String guideRegistrationNumber,
            @Query("username") String username,
            @Query("password") String password
    );

    /**
     * Sends only the Authorization header.
     */
    @GET("api/api/TourSale/GetPaymentTypes")
    Call<com.google.gson.JsonElement> GetPaymentTypes( @Header("Authorization") String auth);

    /**
     * The amount goes as text, so the conversion is computed on the server and its result is read
     * from the JsonElement.
     */
    @GET("api/api/Exchange/CalculateWithExchangeRate")
    Call<com.google.gson.JsonElement> CalculateWithExchangeRate(
            @Header("Authorization") String auth,
            @Query("date") String date,
            @Query("sourceCurrency") String sourceCurrency,
            @Query("targetCurrency") String targetCurrency,
            @Query("amount") String amount);


    /**
     * Keyed by saleId, the same name CalculateCancelFee uses.
     */
    @GET("api/api/TourSaleCancel/GetMobileCancelRules")
    Call<com.google.gson.JsonElement> GetMobileCancelRules( @Header("Authorization") String auth ,@Query("saleId") String saleId);

    /**
     * Takes only the date, passed through as given.
     */
    @GET("api/api/Exchange/GetExhangeRates")
    Call<com.google.gson.JsonElement> GetExhangeRates(@Header("Authorization") String auth, @Query("date") String date);


    /* ACCOUNTING : z Report for mobile */
    @GET("api/api/AccountingZReportMobile/SearchZReport")
    Call<com.google.gson.JsonElement> SearchZReport(
            @Header("Authorization") String auth,
            @Query("reportCreateDateStart") String reportCreateDateStart,
            @Query("reportCreateDateEnd") String reportCreateDateEnd,
            @Query("zReportNumber") String reportNumber,
            @Query("guideId") String guideId
    );

    /**
     * Takes the registration number that CreateZReport also sends, but without username and
     * password.
     */
    @GET("api/api/AccountingZReportMobile/GetReportPreview")
    Call<com.google.gson.JsonElement> GetReportPreview(
            @Header("Authorization") String auth,
            @Query("guideRegistrationNumber") String guideRegistrationNumber
    );

    /**
     * GetReportData, GetReportPayments and GetReportRefunds all key on the same zReportNumber, one
     * call per section.
     */
    @GET("api/api/AccountingZReportMobile/GetReportData")
    Call<com.google.gson.JsonElement> GetReportData(
            @Header("Authorization") String auth,
            @Query("zReportNumber") String zReportNumber
    );

    /**
     * Uses the same zReportNumber key as GetReportData.
     */
    @GET("api/api/AccountingZReportMobile/GetReportPayments")
    Call<com.google.gson.JsonElement> GetReportPayments(
            @Header("Authorization") String auth,
            @Query("zReportNumber") String zReportNumber
    );

    /**
     * Uses the same zReportNumber key as GetReportData.
     */
    @GET("api/api/AccountingZReportMobile/GetReportRefunds")
    Call<com.google.gson.JsonElement> GetReportRefunds(
            @Header("Authorization") String auth,
            @Query("zReportNumber") String zReportNumber
    );


    /* ACCOUNTING : Guide Daily Report for mobile */
    @GET("api/api/AccountingZReportMobile/GetGuideDailyReport")
    Call<com.google.gson.JsonElement> GetGuideDailyReport(@Header("Authorization") String auth,
                                          @Query("guideId") String guideId,
                                          @Query("date") String date);


    /**
     * Has the shape of CreateServiceVoucher, but the target is identified by
     * tourTransferPlanArrAndDepId instead of Ids.
     */
    @FormUrlEncoded
    @POST("api/api/ServiceVoucherNew/CreateServiceVoucher_ArrDepH2H")
    Call<com.google.gson.JsonElement> CreateServiceVoucher_ArrDepH2H(@Header("Authorization") String auth,
                                                     @Field("tourTransferPlanArrAndDepId") String tourTransferPlanArrAndDepId,
                                                     @Field("StepId") String stepId,
                                                     @Field("Action") String action,
                                                     @Field("jsonstr") String jsonstr
    );

    /**
     * The ArrDepH2H counterpart of GetCompanyUsers, keyed by the plan id and stepId.
     */
    @GET("api/api/ServiceVoucherNew/GetCompanyUsers_ArrDepH2H")
    Call<com.google.gson.JsonElement> GetCompanyUsers_ArrDepH2H(@Header("Authorization") String auth,
                                                @Query("tourTransferPlanArrAndDepId") String tourTransferPlanArrAndDepId,
                                                @Query("stepId") String stepId);

    /**
     * The ArrDepH2H counterpart of GetStepDetail, keyed by the plan id and stepId.
     */
    @GET("api/api/ServiceVoucherNew/GetStepDetail_ArrDepH2H")
    Call<com.google.gson.JsonElement> GetStepDetail_ArrDepH2H(@Header("Authorization") String auth,
                                              @Query("tourTransferPlanArrAndDepId") String tourTransferPlanArrAndDepId,
                                              @Query("stepId") String stepId);

    /**
     * The ArrDepH2H counterpart of GetSteps, taking only the plan id.
     */
    @GET("api/api/ServiceVoucherNew/GetSteps_ArrDepH2H")
    Call<com.google.gson.JsonElement> GetSteps_ArrDepH2H(@Header("Authorization") String auth, @Query("tourTransferPlanArrAndDepId") String tourTransferPlanArrAndDepId);

    /**
     * Like IsCompanyUserValid, this sends the credentials in the query string, keyed by the plan
     * id instead of Ids.
     */
    @GET("api/api/ServiceVoucherNew/IsCompanyUserValid_ArrDepH2H")
    Call<com.google.gson.JsonElement> IsCompanyUserValid_ArrDepH2H(@Header("Authorization") String auth, @Query("tourTransferPlanArrAndDepId") String tourTransferPlanArrAndDepId, @Query("stepId") String stepId, @Query("username") String username, @Query("password") String password);

    /**
     * Takes the same four form fields as CreateServiceVoucher_ArrDepH2H, posted to the
     * ShopSupplier path.
     */
    @FormUrlEncoded
    @POST("api/api/ServiceVoucherNew/CreateServiceVoucher_ArrDepH2H_ShopSupplier")
    Call<com.google.gson.JsonElement> CreateServiceVoucher_ArrDepH2H_ShopSupplier(@Header("Authorization") String auth,
                                                                  @Field("tourTransferPlanArrAndDepId") String tourTransferPlanArrAndDepId,
                                                                  @Field("StepId") String stepId,
                                                                  @Field("Action") String action,
                                                                  @Field("jsonstr") String jsonstr
    );

    /**
     * Takes the same plan id and stepId pair as GetStepDetail_ArrDepH2H, on the ShopSupplier path.
     */
    @GET("api/api/ServiceVoucherNew/GetStepDetail_ArrDepH2H_ShopSupplier")
    Call<com.google.gson.JsonElement> GetStepDetail_ArrDepH2H_ShopSupplier(@Header("Authorization") String auth,
                                                           @Query("tourTransferPlanArrAndDepId") String tourTransferPlanArrAndDepId,
                                                           @Query("stepId") String stepId);


    /**
     * Takes the same Ids, StepId, Action and jsonstr fields as CreateServiceVoucher, posted to the
     * ShopSupplier path.
     */
    @FormUrlEncoded
    @POST("api/api/ServiceVoucherNew/CreateServiceVoucher_ShopSupplier")
    Call<com.google.gson.JsonElement> CreateServiceVoucher_ShopSupplier(@Header("Authorization") String auth, @Field("Ids") String voucherIds, @Field("StepId") String stepId, @Field("Action") String action, @Field("jsonstr") String jsonStr);


    /**
     * Takes the same Ids and stepId pair as GetStepDetail, on the ShopSupplier path.
     */
    @GET("api/api/ServiceVoucherNew/GetStepDetail_ShopSupplier")
    Call<com.google.gson.JsonElement> GetStepDetail_ShopSupplier(@Header("Authorization") String auth, @Query("Ids") String companyId, @Query("stepId") String stepId);


    /**
     * tourId, date and market go as query strings, and any null one is dropped from the URL.
     */
    @GET("api/api/VoucherContentManagement/GetTextsForMobile")
    Call<com.google.gson.JsonElement> GetTextsForMobile(@Header("Authorization") String auth, @Query("tourId") String tourId, @Query("date") String date,@Query("market") String market);

    /**
     * Fetches one IndShop entry by id, the same query name the single-id GetIndShopDetailForMobile
     * overload uses.
     */
    @GET("api/api/IndShop/GetSingle")
    Call<com.google.gson.JsonElement> GetSingle(@Header("Authorization") String auth,
                                     @Query("id") String id);
}
