/*
 * Stand-in for the app's backend, a server that commands other machines (it queues orders for the
 * workers' devices). Not rebuilt: an in-memory server, seeded from backend-seed.json, that does the
 * work of each ApiService call under http://127.0.0.1:<port>/api/ (accounts and tokens, campaigns,
 * GPS, photos, incidents, the order queue, meeting points, maps and the live summary).
 */
package es.lorvevio.buzoneo.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import es.lorvevio.buzoneo.data.remote.CampaignDto
import es.lorvevio.buzoneo.data.remote.CampaignLiveSummaryDto
import es.lorvevio.buzoneo.data.remote.CampaignMapCampaignDto
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import es.lorvevio.buzoneo.data.remote.DeviceCommandDto
import es.lorvevio.buzoneo.data.remote.DeviceCommandPage
import es.lorvevio.buzoneo.data.remote.GpsBatchRequest
import es.lorvevio.buzoneo.data.remote.GpsPointDto
import es.lorvevio.buzoneo.data.remote.IncidentCreateRequest
import es.lorvevio.buzoneo.data.remote.LoginRequest
import es.lorvevio.buzoneo.data.remote.LoginResponse
import es.lorvevio.buzoneo.data.remote.MapGpsPointDto
import es.lorvevio.buzoneo.data.remote.MapPhotoDto
import es.lorvevio.buzoneo.data.remote.MapWorkerDto
import es.lorvevio.buzoneo.data.remote.MeetingPointCreateRequest
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import es.lorvevio.buzoneo.data.remote.MeetingPointEnvelope
import es.lorvevio.buzoneo.data.remote.MobileUser
import es.lorvevio.buzoneo.data.remote.PageDto
import es.lorvevio.buzoneo.data.remote.PrivacyAcceptRequest
import es.lorvevio.buzoneo.data.remote.SupervisorCommandRequest
import es.lorvevio.buzoneo.data.remote.SupervisorCommandResponse
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto
import es.lorvevio.buzoneo.data.remote.ZoneDto
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okio.buffer
import okio.source

object BackendStub {
    data class StoredGps(val id: String, val workerId: String, val campaignId: String?, val deviceIdentifier: String?, val point: GpsPointDto, val receivedAt: Long)
    data class StoredPhoto(val id: String, val workerId: String, val campaignId: String, val type: String?, val note: String?, val latitude: Double?, val longitude: Double?, val size: Int, val createdAt: String)
    data class StoredIncident(val id: String, val workerId: String, val request: IncidentCreateRequest, val createdAt: String)
    data class Order(val id: String, val workerId: String, val command: String, val payload: JsonObject)

    private class Account(val user: MobileUser, val password: String, val color: String) {
        val workerId = user.worker?.id
        val tenant = user.tenant?.name
        val name = user.worker?.name?.takeIf { it.isNotBlank() } ?: user.name
        var activeCampaign: String? = null
        var free = false
        var privacyAccepted = false
    }

    private class Campaign(val seed: CampaignDto, val tenant: String, val zones: List<ZoneDto>) {
        val id = seed.id
        var status = seed.status
        var finalNotes: String? = null
        fun dto() = seed.copy(status = status)
    }

    private class MeetingPoint(val dto: MeetingPointDto) {
        val acknowledgedBy = mutableSetOf<String>()
        val arrivedBy = mutableSetOf<String>()
    }

    private class Fail(val status: Int, message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val colors = listOf("#2E7D32", "#1565C0", "#C62828", "#EF6C00", "#6A1B9A")
    private val fieldName = Regex("""\bname="([^"]*)"""")
    private var server: HttpServer? = null
    private var seq = 0
    private var accounts = emptyList<Account>()
    private var campaigns = emptyList<Campaign>()
    private val tokens = mutableMapOf<String?, Account>()
    private val gps = mutableListOf<StoredGps>()
    private val photos = mutableListOf<StoredPhoto>()
    private val incidents = mutableListOf<StoredIncident>()
    private val orders = mutableListOf<Order>()
    private val acked = mutableListOf<Order>()
    private val meetingPoints = mutableMapOf<String?, MeetingPoint>()
    private val supervisor get() = accounts.first { it.user.role == "supervisor" }
    private var mapFetches = 0

    /** How long each campaign map takes to serve, as over a slow network; 0 after each start. */
    @Volatile var mapDelayMs = 0L

    /** Serves a freshly seeded state on 127.0.0.1:[port]. */
    @Synchronized
    fun start(port: Int = 8089) {
        seed()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized fun storedGps() = gps.toList()
    @Synchronized fun storedPhotos() = photos.toList()
    @Synchronized fun storedIncidents() = incidents.toList()
    @Synchronized fun acknowledgedOrders() = acked.toList()
    @Synchronized fun campaignStatus(id: String) = campaigns.first { it.id == id }.status
    @Synchronized fun finalNotes(id: String) = campaigns.first { it.id == id }.finalNotes
    @Synchronized fun meetingPointAcknowledgements() = meetingPoints[supervisor.tenant]?.acknowledgedBy?.toSet().orEmpty()
    @Synchronized fun meetingPointArrivals() = meetingPoints[supervisor.tenant]?.arrivedBy?.toSet().orEmpty()
    @Synchronized fun mapFetches() = mapFetches

    /** Queues an order for [workerId] as the seeded supervisor would; returns how many were queued. */
    @Synchronized
    fun queueOrder(workerId: String, command: String, campaignId: String? = null) =
        queue(supervisor, SupervisorCommandRequest(listOf(workerId), command, campaignId)).queued

    /** Sets the tenant's meeting point as the seeded supervisor would. */
    @Synchronized
    fun createMeetingPoint(latitude: Double, longitude: Double, title: String? = null, message: String? = null) =
        createPoint(supervisor, MeetingPointCreateRequest(latitude, longitude, title, message))

    private fun seed() {
        val root = json.parseToJsonElement(javaClass.getResource("/backend-seed.json")!!.readText()).jsonObject
        accounts = root.getValue("users").jsonArray.mapIndexed { i, user ->
            Account(json.decodeFromJsonElement(MobileUser.serializer(), user), user.jsonObject.getValue("password").jsonPrimitive.content, colors[i % colors.size])
        }
        campaigns = root.getValue("campaigns").jsonArray.map {
            val campaign = it.jsonObject
            Campaign(
                json.decodeFromJsonElement(CampaignDto.serializer(), campaign),
                campaign.getValue("tenant").jsonPrimitive.content,
                json.decodeFromJsonElement(ListSerializer(ZoneDto.serializer()), campaign.getValue("zones"))
            )
        }
        mapFetches = 0
        mapDelayMs = 0
        tokens.clear(); gps.clear(); photos.clear(); incidents.clear(); orders.clear(); acked.clear(); meetingPoints.clear()
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            200 to route(exchange)
        } catch (e: Fail) {
            e.status to message(e.message)
        } catch (e: Exception) {
            500 to message(e.toString())
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JsonElement {
        val path = exchange.requestURI.path.removePrefix("/api/mobile/")
        val parts = path.split('/')
        val id = parts.getOrElse(1) { "" }
        // "campaigns/7/map" is routed as "campaigns/{}/map".
        val route = exchange.requestMethod + " " + if (parts.size > 1 && parts[0] in listOf("campaigns", "commands", "meeting-points")) {
            (listOf(parts[0], "{}") + parts.drop(2)).joinToString("/")
        } else path
        if (route == "POST login") return login(exchange.read(LoginRequest.serializer()))
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me = tokens[token] ?: throw Fail(401, "Sesión no válida. Vuelve a iniciar sesión.")
        return when (route) {
            "POST logout" -> message("Sesión cerrada.").also { tokens.remove(token) }
            "POST privacy/accept" -> message("Privacidad aceptada.").also { me.privacyAccepted = exchange.read(PrivacyAcceptRequest.serializer()).accepted }
            "GET me" -> out(MobileUser.serializer(), me.user)
            "GET campaigns" -> out(PageDto.serializer(CampaignDto.serializer()), PageDto(campaigns.filter { it.tenant == me.tenant }.map { it.dto() }))
            "GET campaigns/{}" -> out(CampaignDto.serializer(), campaign(me, id).dto())
            "GET campaigns/{}/map" -> campaign(me, id).let { c ->
                mapFetches++
                Thread.sleep(mapDelayMs)
                campaignMap(CampaignMapCampaignDto(c.id, c.seed.name, c.status), c.zones, gps.filter { it.campaignId == c.id }, workers(me), { it.activeCampaign == c.id }, photos.filter { it.campaignId == c.id })
            }
            "GET free-map" -> freeMap(listOf(me.also { worker(it) }))
            "GET supervisor/free-map" -> freeMap(workers(me.also { manager(it) }))
            "POST free/start" -> {
                worker(me)
                me.free = true
                me.activeCampaign = null
                message("Reparto libre activado.")
            }
            "POST free/finish" -> {
                worker(me)
                me.free = false
                message("Reparto libre finalizado.")
            }
            "POST supervisor/commands" -> out(SupervisorCommandResponse.serializer(), queue(me, exchange.read(SupervisorCommandRequest.serializer())))
            "POST campaigns/{}/start", "POST campaigns/{}/resume" -> {
                worker(me)
                campaign(me, id).status = "active"
                me.activeCampaign = id
                me.free = false
                message("Campaña en curso.")
            }
            "POST campaigns/{}/pause" -> {
                worker(me)
                campaign(me, id).status = "paused"
                message("Campaña pausada.")
            }
            "POST campaigns/{}/finish" -> {
                worker(me)
                campaign(me, id).apply {
                    status = "finished"
                    finalNotes = exchange.read(JsonObject.serializer())["final_notes"]?.jsonPrimitive?.contentOrNull
                }
                me.activeCampaign = null
                message("Campaña finalizada.")
            }
            "POST campaigns/{}/gps/batch", "POST gps/batch" -> exchange.read(GpsBatchRequest.serializer()).let { request ->
                val workerId = worker(me)
                val campaignId = if (parts.size > 2) id else request.campaignId
                campaignId?.let { campaign(me, it) }
                if (request.points.any { it.latitude !in -90.0..90.0 || it.longitude !in -180.0..180.0 }) throw Fail(422, "Coordenadas fuera de rango.")
                request.points.forEach { gps += StoredGps(next(), workerId, campaignId, request.deviceIdentifier, it, System.currentTimeMillis()) }
                buildJsonObject { put("accepted", request.points.size) }
            }
            "POST photos" -> photo(me, exchange)
            "POST incidents" -> exchange.read(IncidentCreateRequest.serializer()).let {
                campaign(me, it.campaignId)
                incidents += StoredIncident(next(), worker(me), it, Instant.now().toString())
                message("Incidencia registrada.")
            }
            "GET commands" -> worker(me).let { workerId ->
                out(DeviceCommandPage.serializer(), DeviceCommandPage(orders.filter { it.workerId == workerId }.map { DeviceCommandDto(it.id, it.command, it.payload) }))
            }
            "POST commands/{}/acknowledge" -> {
                val workerId = worker(me)
                val order = orders.find { it.id == id && it.workerId == workerId } ?: throw Fail(404, "Orden no encontrada.")
                orders -= order
                acked += order
                message("Orden confirmada.")
            }
            "GET meeting-point" -> out(
                MeetingPointEnvelope.serializer(),
                MeetingPointEnvelope(meetingPoints[me.tenant]?.let { it.dto.copy(acknowledged = me.workerId in it.acknowledgedBy) })
            )
            "POST meeting-points" -> out(MeetingPointEnvelope.serializer(), MeetingPointEnvelope(createPoint(me, exchange.read(MeetingPointCreateRequest.serializer()))))
            "POST meeting-points/{}/acknowledge" -> message("Punto de encuentro confirmado.").also { point(me, id).acknowledgedBy += worker(me) }
            "POST meeting-points/{}/arrived" -> message("Llegada registrada.").also { point(me, id).arrivedBy += worker(me) }
            "GET supervisor/live" -> {
                manager(me)
                val team = workers(me)
                val alerts = incidents.filter { incident -> team.any { it.workerId == incident.workerId } }.map {
                    JsonObject(out(IncidentCreateRequest.serializer(), it.request).jsonObject + mapOf(
                        "id" to JsonPrimitive(it.id),
                        "type" to JsonPrimitive("incident"),
                        "worker_name" to JsonPrimitive(account(it.workerId).name),
                        "created_at" to JsonPrimitive(it.createdAt),
                    ))
                }
                out(SupervisorLiveDto.serializer(), SupervisorLiveDto(
                    campaigns.filter { it.tenant == me.tenant && it.status == "active" }.map { it.dto() },
                    team.map(::mapWorker),
                    alerts
                ))
            }
            else -> throw Fail(404, "Ruta no encontrada.")
        }
    }

    private fun login(request: LoginRequest): JsonElement {
        if (request.email.isBlank() || request.password.isBlank()) throw Fail(422, "El email y la contraseña son obligatorios.")
        val account = accounts.find { it.user.email.equals(request.email.trim(), ignoreCase = true) && it.password == request.password }
            ?: throw Fail(401, "Credenciales incorrectas.")
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return out(LoginResponse.serializer(), LoginResponse(token, account.user))
    }

    private fun photo(me: Account, exchange: HttpExchange): JsonElement {
        val workerId = worker(me)
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=")
        val fields = MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            buildMap {
                while (true) {
                    val part = reader.nextPart() ?: break
                    put(fieldName.find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1), part.body.readByteArray())
                }
            }
        }
        fun text(name: String) = fields[name]?.decodeToString()
        val campaignId = campaign(me, text("campaign_id") ?: throw Fail(422, "Falta la campaña.")).id
        val bytes = fields["photo"] ?: throw Fail(422, "Falta la foto.")
        photos += StoredPhoto(
            next(), workerId, campaignId, text("type"), text("note"),
            text("latitude")?.toDoubleOrNull(), text("longitude")?.toDoubleOrNull(), bytes.size, Instant.now().toString()
        )
        return message("Foto recibida.")
    }

    private fun queue(me: Account, request: SupervisorCommandRequest): SupervisorCommandResponse {
        manager(me)
        val targets = workers(me).mapNotNull { it.workerId }.filter { it in request.workerIds }
        targets.forEach { orders += Order(next(), it, request.command, buildJsonObject { put("campaign_id", request.campaignId) }) }
        return SupervisorCommandResponse(targets.size, "Orden enviada a ${targets.size} repartidores.")
    }

    private fun createPoint(me: Account, request: MeetingPointCreateRequest): MeetingPointDto {
        manager(me)
        val point = MeetingPointDto(
            id = next(),
            title = request.title?.takeIf { it.isNotBlank() } ?: "Punto de encuentro",
            message = request.message,
            latitude = request.latitude,
            longitude = request.longitude,
            arrivalRadiusMeters = 50.0,
            createdAt = Instant.now().toString(),
        )
        meetingPoints[me.tenant] = MeetingPoint(point)
        return point
    }

    private fun freeMap(team: List<Account>) = campaignMap(
        CampaignMapCampaignDto("free", "Reparto libre", if (team.any { it.free }) "active" else "inactive"),
        emptyList(),
        gps.filter { point -> point.campaignId == null && team.any { it.workerId == point.workerId } },
        team,
        { it.free },
        emptyList()
    )

    /** Workers shown are those of [team] that are [active] here or sent any of [points]. */
    private fun campaignMap(
        campaign: CampaignMapCampaignDto,
        zones: List<ZoneDto>,
        points: List<StoredGps>,
        team: List<Account>,
        active: (Account) -> Boolean,
        shots: List<StoredPhoto>
    ): JsonElement {
        val workers = team.filter { worker -> active(worker) || points.any { it.workerId == worker.workerId } }.map(::mapWorker)
        return out(CampaignMapDto.serializer(), CampaignMapDto(
            campaign,
            zones,
            workers,
            shots.map { MapPhotoDto(it.id, it.type, it.note, null, it.latitude, it.longitude, account(it.workerId).name, it.createdAt) },
            points.map {
                val worker = account(it.workerId)
                MapGpsPointDto(
                    id = it.id, workerId = it.workerId, workerName = worker.name, workerColor = worker.color,
                    latitude = it.point.latitude, longitude = it.point.longitude, accuracy = it.point.accuracy,
                    speedMps = it.point.speed, recordedAt = it.point.recordedAt
                )
            },
            CampaignLiveSummaryDto(
                coveredPercent = covered(zones, points),
                onlineWorkers = workers.count { it.connectionStatus == "online" },
                workerCount = workers.size,
                photoCount = shots.size,
                batteryPercent = workers.mapNotNull { it.batteryLevel }.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
                routeCount = points.distinctBy { it.workerId }.size
            )
        ))
    }

    /** A worker is online while its last point arrived less than five minutes ago. */
    private fun mapWorker(worker: Account): MapWorkerDto {
        val last = gps.lastOrNull { it.workerId == worker.workerId }
        return MapWorkerDto(
            worker.workerId!!, worker.name, worker.color, last?.point?.recordedAt, last?.point?.batteryLevel,
            if (last != null && System.currentTimeMillis() - last.receivedAt < 300_000) "online" else "offline",
            last?.point?.latitude, last?.point?.longitude
        )
    }

    /**
     * Share of the zones covered: the zones' bounds are cut into a 20×20 grid, and of the cells whose
     * centre lies in a zone, the percentage that hold at least one point.
     */
    private fun covered(zones: List<ZoneDto>, points: List<StoredGps>): Double {
        val rings = zones.flatMap(::rings)
        val corners = rings.flatten().ifEmpty { return 0.0 }
        val west = corners.minOf { it.first }
        val south = corners.minOf { it.second }
        val width = (corners.maxOf { it.first } - west) / 20
        val height = (corners.maxOf { it.second } - south) / 20
        val hit = points.map { floor((it.point.longitude - west) / width).toInt() to floor((it.point.latitude - south) / height).toInt() }.toSet()
        val cells = (0 until 20).flatMap { x -> (0 until 20).map { y -> x to y } }
            .filter { (x, y) -> rings.any { inside(west + (x + 0.5) * width, south + (y + 0.5) * height, it) } }
        return if (cells.isEmpty()) 0.0 else 100.0 * cells.count { it in hit } / cells.size
    }

    /** Outer rings, as (longitude, latitude), of a Polygon or MultiPolygon, bare or in a Feature. */
    private fun rings(zone: ZoneDto): List<List<Pair<Double, Double>>> {
        val geojson = zone.geojson as? JsonObject ?: return emptyList()
        val geometry = geojson["geometry"]?.jsonObject ?: geojson
        val coordinates = geometry["coordinates"]?.jsonArray ?: return emptyList()
        val polygons = if (geometry["type"]?.jsonPrimitive?.content == "MultiPolygon") coordinates else listOf(coordinates)
        return polygons.map { polygon ->
            polygon.jsonArray[0].jsonArray.map { it.jsonArray[0].jsonPrimitive.double to it.jsonArray[1].jsonPrimitive.double }
        }
    }

    private fun inside(x: Double, y: Double, ring: List<Pair<Double, Double>>) = ring.indices.count { k ->
        val (x1, y1) = ring[k]
        val (x2, y2) = ring[(k + 1) % ring.size]
        (y1 > y) != (y2 > y) && x < x1 + (y - y1) * (x2 - x1) / (y2 - y1)
    } % 2 == 1

    private fun campaign(me: Account, id: String) =
        campaigns.find { it.id == id && it.tenant == me.tenant } ?: throw Fail(404, "Campaña no encontrada.")

    private fun point(me: Account, id: String) =
        meetingPoints[me.tenant]?.takeIf { it.dto.id == id } ?: throw Fail(404, "Punto de encuentro no encontrado.")

    private fun workers(me: Account) = accounts.filter { it.tenant == me.tenant && it.workerId != null }

    private fun account(workerId: String) = accounts.first { it.workerId == workerId }

    private fun worker(me: Account) = me.workerId ?: throw Fail(403, "La app móvil es solo para repartidores.")

    private fun manager(me: Account) {
        if (me.user.role == "worker") throw Fail(403, "Solo encargados y administradores.")
    }

    private fun <T> HttpExchange.read(serializer: KSerializer<T>): T =
        json.decodeFromString(serializer, requestBody.readBytes().decodeToString())

    private fun <T> out(serializer: KSerializer<T>, value: T) = json.encodeToJsonElement(serializer, value)

    private fun message(text: String?) = buildJsonObject { put("message", text) }

    private fun next() = (++seq).toString()
}

/** Runs the stand-in as its own process, on the port of the first argument (default 8089). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8089
    BackendStub.start(port)
    println("Backend de prueba en http://127.0.0.1:$port/api/")
}
