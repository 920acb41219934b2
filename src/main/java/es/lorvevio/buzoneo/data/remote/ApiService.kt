/*
 * Retrofit declarations for the mobile API. Every call is a suspend function with a path relative
 * to the client's base URL, and a non-2xx reply raises HttpException. Calls with no declared
 * return type do not read a response body. Campaign-scoped calls put the campaign id in the path,
 * while the free-mode calls use fixed paths with no id.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ApiService {
    @POST("mobile/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("mobile/logout")
    suspend fun logout()

    @POST("mobile/privacy/accept")
    suspend fun acceptPrivacy(@Body request: PrivacyAcceptRequest)

    @GET("mobile/me")
    suspend fun me(): MobileUser

    @GET("mobile/campaigns")
    suspend fun campaigns(): PageDto<CampaignDto>

    @GET("mobile/campaigns/{id}")
    suspend fun campaign(@Path("id") id: String): CampaignDto

    @GET("mobile/campaigns/{id}/map")
    suspend fun campaignMap(@Path("id") id: String): CampaignMapDto

    @GET("mobile/free-map")
    suspend fun freeMap(): CampaignMapDto

    @GET("mobile/supervisor/free-map")
    suspend fun supervisorFreeMap(): CampaignMapDto

    @POST("mobile/free/start")
    suspend fun startFree()

    @POST("mobile/free/finish")
    suspend fun finishFree()

    @POST("mobile/supervisor/commands")
    suspend fun supervisorCommand(@Body request: SupervisorCommandRequest): SupervisorCommandResponse

    @POST("mobile/campaigns/{id}/start")
    suspend fun start(@Path("id") id: String)

    /**
     * The body is a map of string values built by the caller, so the keys sent are not fixed here.
     */
    @POST("mobile/campaigns/{id}/pause")
    suspend fun pause(@Path("id") id: String, @Body body: Map<String, String>)

    @POST("mobile/campaigns/{id}/resume")
    suspend fun resume(@Path("id") id: String)

    /**
     * Takes a raw JsonObject, so the caller decides the fields of the finish payload rather than a
     * DTO.
     */
    @POST("mobile/campaigns/{id}/finish")
    suspend fun finish(@Path("id") id: String, @Body body: JsonObject)

    /**
     * Uses the same request type as gpsBatchFree; the only difference is that this call files the
     * points under the campaign named in the path.
     */
    @POST("mobile/campaigns/{id}/gps/batch")
    suspend fun gpsBatch(@Path("id") id: String, @Body request: GpsBatchRequest)

    @POST("mobile/gps/batch")
    suspend fun gpsBatchFree(@Body request: GpsBatchRequest)

    /**
     * Each RequestBody part is sent as a form field under its given name; a null part is left
     * out. The photo part carries its own field name and filename.
     */
    @Multipart
    @POST("mobile/photos")
    suspend fun uploadPhoto(
        @Part("campaign_id") campaignId: RequestBody,
        @Part("type") type: RequestBody,
        @Part("note") note: RequestBody?,
        @Part("latitude") latitude: RequestBody?,
        @Part("longitude") longitude: RequestBody?,
        @Part photo: MultipartBody.Part
    )

    @POST("mobile/incidents")
    suspend fun createIncident(@Body request: IncidentCreateRequest)

    /**
     * Returns a page wrapper; each command in it is acknowledged separately by id through
     * acknowledgeCommand.
     */
    @GET("mobile/commands")
    suspend fun commands(): DeviceCommandPage

    @POST("mobile/commands/{id}/acknowledge")
    suspend fun acknowledgeCommand(@Path("id") id: String)

    /**
     * Reading uses the singular path, while creating, acknowledging and arriving use the plural
     * meeting-points path.
     */
    @GET("mobile/meeting-point")
    suspend fun meetingPoint(): MeetingPointEnvelope

    @POST("mobile/meeting-points")
    suspend fun createMeetingPoint(@Body request: MeetingPointCreateRequest): MeetingPointEnvelope

    @POST("mobile/meeting-points/{id}/acknowledge")
    suspend fun acknowledgeMeetingPoint(@Path("id") id: String)

    @POST("mobile/meeting-points/{id}/arrived")
    suspend fun arriveMeetingPoint(@Path("id") id: String)

    /**
     * Read-only snapshot for the supervisor role; it takes no parameters.
     */
    @GET("mobile/supervisor/live")
    suspend fun supervisorLive(): SupervisorLiveDto
}
