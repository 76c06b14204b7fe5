/*
 * STAND-IN, not Cloud Foundry: a small HTTPS server on localhost:443 that plays the Cloud Foundry API
 * and its login server, so that the client's login, createApp and push can run where no Cloud Foundry
 * can be had. It answers only the requests that the client library makes for those three jobs, from
 * a state held in memory, seeded from foundation.json and changed by the jobs.
 */
package com.dravivo.cf.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CfStandIn {

	public static final int		PORT				= 443;
	private static final char[]	KEY_STORE_PASSWORD	= "changeit".toCharArray();
	private static final ObjectMapper	mapper		= new ObjectMapper();

	private final Map<String, String>				users		= new HashMap<>();
	/**
	 * Issued tokens are kept for good and checked only for membership. UAA access tokens are
	 * signed JWTs that expire, so expiry never happens here.
	 */
	private final Set<String>						tokens		= new HashSet<>();
	// kind ("organizations", "spaces", "apps", ...) -> guid -> v2 resource {"metadata", "entity"}
	private final Map<String, Map<String, ObjectNode>>	tables		= new HashMap<>();
	private final Map<String, Set<String>>			appRoutes	= new HashMap<>();
	private final Map<String, byte[]>				bits		= new HashMap<>();
	private int										lastGuid	= 0;
	private HttpsServer								server;

	/**
	 * Starts the stand-in, seeded from the file named by the first argument or else from the
	 * foundation.json in its jar.
	 */
	public static void main(String[] arguments) throws Exception {
		try (InputStream foundation = arguments.length > 0 ? new FileInputStream(arguments[0])
				: CfStandIn.class.getResourceAsStream("/foundation.json")) {
			new CfStandIn(foundation).start();
		}
		System.err.println("Cloud Foundry stand-in listening on https://localhost:" + PORT);
	}

	public CfStandIn(InputStream foundation) throws IOException {
		JsonNode seed = mapper.readTree(foundation);
		seed.get("users").fields().forEachRemaining(user -> users.put(user.getKey(), user.getValue().asText()));
		seed.get("stacks").forEach(stack -> add("stacks", stack.deepCopy()));
		Map<String, String> quotas = new HashMap<>();
		seed.get("quota_definitions").forEach(quota -> quotas.put(quota.get("name").asText(), add("quota_definitions", quota.deepCopy())));
		seed.get("shared_domains").forEach(domain -> add("domains", domain.deepCopy()));
		for (JsonNode org : seed.get("organizations")) {
			String orgGuid = add("organizations", json("name", org.get("name").asText(), "quota_definition_guid",
					quotas.get(org.get("quota_definition").asText())));
			org.get("private_domains").forEach(domain -> add("domains",
					json("name", domain.get("name").asText(), "owning_organization_guid", orgGuid)));
			for (JsonNode space : org.get("spaces")) {
				String spaceGuid = add("spaces", json("name", space.get("name").asText(), "organization_guid", orgGuid));
				for (JsonNode app : space.get("apps")) {
					ObjectNode fields = app.deepCopy();
					fields.remove("routes");
					String appGuid = createApp(fields.put("space_guid", spaceGuid));
					for (JsonNode route : app.get("routes")) {
						String routeGuid = add("routes", json("host", route.get("host").asText(), "path", "", "space_guid",
								spaceGuid, "domain_guid", findGuid("domains", "name", route.get("domain").asText())));
						appRoutes.get(appGuid).add(routeGuid);
					}
				}
			}
		}
	}

	public void start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = CfStandIn.class.getResourceAsStream("/localhost.p12")) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The app's summary as the API gives it (state, memory, buildpack, environment, routes), or null
	 * when no app has that name.
	 */
	public synchronized JsonNode summary(String appName) {
		String guid = findGuid("apps", "name", appName);
		return guid == null ? null : summaryOf(guid);
	}

	public synchronized byte[] bits(String appName) {
		return bits.get(findGuid("apps", "name", appName));
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonNode reply;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				reply = answer(exchange, body);
			}
			if (!exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().startsWith("/v2/")) {
				status = 201;
			}
		}
		catch (Refusal refusal) {
			status = refusal.status;
			reply = refusal.body;
		}
		byte[] bytes = mapper.writeValueAsBytes(reply);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonNode answer(HttpExchange exchange, byte[] body) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery());
		String base = "https://" + exchange.getRequestHeaders().getFirst("Host");

		// guids stand at the 4th and 6th place of the path: /v2/apps/{guid}/routes/{guid}
		String[] shape = path.clone();
		for (int i = 3; i < shape.length; i += 2) {
			shape[i] = "*";
		}
		String request = method + " " + String.join("/", shape);
		String id = path.length > 3 ? path[3] : null;
		String subId = path.length > 5 ? path[5] : null;

		switch (request) {
		case "GET ":
			return json("links", json("cloud_controller_v2", json("href", base + "/v2"), "cloud_controller_v3",
					json("href", base + "/v3")));
		case "GET /v2/info":
			return json("authorization_endpoint", base, "token_endpoint", base);
		case "POST /oauth/token":
			return token(parseForm(new String(body, StandardCharsets.UTF_8)));
		default:
		}

		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !tokens.contains(authorization.replaceFirst("(?i)^bearer ", ""))) {
			throw refusal(401, 1000, "CF-InvalidAuthToken", "Invalid Auth Token");
		}

		switch (request) {
		case "GET /v2/organizations":
			return list("organizations", query, org -> true);
		case "GET /v2/organizations/*":
		case "GET /v2/spaces/*":
		case "GET /v2/quota_definitions/*":
		case "GET /v2/stacks/*":
		case "GET /v2/apps/*":
		case "GET /v2/jobs/*":
			return get(path[2], id);
		case "GET /v2/organizations/*/private_domains":
			return list("domains", query, domain -> id.equals(domain.path("owning_organization_guid").asText()));
		case "GET /v2/organizations/*/spaces":
			return list("spaces", query, space -> id.equals(space.get("organization_guid").asText()));
		case "GET /v2/shared_domains":
			return list("domains", query, domain -> !domain.has("owning_organization_guid"));
		case "GET /v2/private_domains":
			return list("domains", query, domain -> domain.has("owning_organization_guid"));
		case "GET /v2/organizations/*/space_quota_definitions":
		case "GET /v2/spaces/*/security_groups":
		case "GET /v2/spaces/*/services":
			// These lists are always empty here, whatever the space or organization holds. Cloud
			// Foundry returns the real quotas, security groups and services.
			return page(Stream.empty());
		case "GET /v2/spaces/*/apps":
			return list("apps", query, app -> id.equals(app.get("space_guid").asText()));
		case "POST /v2/apps":
			return get("apps", createApp((ObjectNode) mapper.readTree(body)));
		case "PUT /v2/apps/*":
			return updateApp(id, (ObjectNode) mapper.readTree(body));
		case "GET /v2/apps/*/routes":
			get("apps", id);
			return page(appRoutes.get(id).stream().map(route -> get("routes", route)));
		case "PUT /v2/apps/*/routes/*":
			return mapRoute(id, subId);
		case "GET /v2/apps/*/summary":
			return summaryOf(id);
		case "GET /v2/apps/*/stats":
			return instances(id, 200003, "CF-AppStoppedStatsError", "Could not fetch stats for stopped app");
		case "GET /v2/apps/*/instances":
			return instances(id, 220001, "CF-InstancesError", "Instances information unavailable for stopped app");
		case "PUT /v2/apps/*/bits":
			return uploadBits(id, body, exchange.getRequestHeaders().getFirst("Content-Type"));
		case "PUT /v2/resource_match":
			// no resource cache: nothing is known, so every file is uploaded
			return mapper.createArrayNode();
		case "GET /v2/routes":
			return list("routes", query, route -> true);
		case "POST /v2/routes":
			return createRoute((ObjectNode) mapper.readTree(body));
		case "GET /v3/organizations":
			return listV3("organizations", query);
		case "GET /v3/spaces":
			return listV3("spaces", query);
		case "GET /v3/apps/*":
			return appV3(id);
		default:
			throw refusal(404, 10000, "CF-NotFound", "Unknown request");
		}
	}

	/**
	 * Any username and password matching a seeded user get a token here. grant_type and the
	 * client's own credentials are ignored, whereas UAA checks both.
	 */
	private JsonNode token(Map<String, List<String>> form) {
		String username = form.getOrDefault("username", List.of("")).get(0);
		String password = form.getOrDefault("password", List.of("")).get(0);
		if (!password.equals(users.get(username))) {
			throw new Refusal(401, json("error", "unauthorized", "error_description", "Bad credentials"));
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return json("access_token", token, "token_type", "bearer");
	}

	private String createApp(ObjectNode fields) {
		ObjectNode app = json("stack_guid", tables.get("stacks").keySet().iterator().next(), "memory", 1024,
				"disk_quota", 1024, "instances", 1, "state", "STOPPED", "package_state", "PENDING");
		app.set("environment_json", mapper.createObjectNode());
		String guid = add("apps", app.setAll(fields));
		appRoutes.put(guid, new LinkedHashSet<>());
		return guid;
	}

	private JsonNode updateApp(String guid, ObjectNode fields) {
		ObjectNode app = entityOf(get("apps", guid));
		app.setAll(fields);
		// staging is instant: a started app's package is staged and its instances run at once
		if (fields.has("state") && fields.get("state").asText().equals("STARTED")) {
			app.put("package_state", "STAGED");
		}
		return get("apps", guid);
	}

	private JsonNode mapRoute(String appGuid, String routeGuid) {
		ObjectNode app = entityOf(get("apps", appGuid));
		ObjectNode route = entityOf(get("routes", routeGuid));
		if (!app.get("space_guid").equals(route.get("space_guid"))) {
			throw refusal(400, 1002, "CF-InvalidRelation",
					"The requested route relation is invalid: the app and route must belong to the same space");
		}
		appRoutes.get(appGuid).add(routeGuid);
		return get("apps", appGuid);
	}

	private JsonNode createRoute(ObjectNode fields) {
		fields.put("path", fields.path("path").asText());
		String host = fields.get("host").asText();
		boolean taken = tables.get("routes").values().stream().map(CfStandIn::entityOf)
				.anyMatch(route -> route.get("host").asText().equals(host) && route.get("path").equals(fields.get("path"))
						&& route.get("domain_guid").equals(fields.get("domain_guid")));
		if (taken) {
			throw refusal(400, 210003, "CF-RouteHostTaken", "The host is taken: " + host);
		}
		return get("routes", add("routes", fields));
	}

	private JsonNode uploadBits(String appGuid, byte[] body, String contentType) {
		ObjectNode app = entityOf(get("apps", appGuid));
		byte[] application = multipartPart(body, contentType, "application");
		if (application == null) {
			throw refusal(400, 160001, "CF-AppBitsUploadInvalid", "The app upload is invalid: missing application");
		}
		bits.put(appGuid, application);
		app.put("package_state", "PENDING");
		// The bits are kept at once and the job is stored already finished. Cloud Foundry
		// processes an async upload in the background and reports the job as queued until it
		// completes.
		String jobGuid = add("jobs", json("status", "finished"));
		entityOf(get("jobs", jobGuid)).put("guid", jobGuid);
		return get("jobs", jobGuid);
	}

	private JsonNode instances(String appGuid, int code, String errorCode, String description) {
		ObjectNode app = entityOf(get("apps", appGuid));
		if (!app.get("state").asText().equals("STARTED")) {
			throw refusal(400, code, errorCode, description + ": " + app.get("name").asText());
		}
		ObjectNode instances = mapper.createObjectNode();
		for (int i = 0; i < app.get("instances").asInt(); i++) {
			instances.set(String.valueOf(i), json("state", "RUNNING"));
		}
		return instances;
	}

	private JsonNode summaryOf(String appGuid) {
		ObjectNode app = entityOf(get("apps", appGuid));
		ObjectNode summary = json("guid", appGuid, "running_instances",
				app.get("state").asText().equals("STARTED") ? app.get("instances").asInt() : 0);
		summary.setAll(app);
		ArrayNode routes = summary.putArray("routes");
		for (String routeGuid : appRoutes.get(appGuid)) {
			ObjectNode route = entityOf(get("routes", routeGuid)).deepCopy();
			String domainGuid = route.get("domain_guid").asText();
			route.set("domain", json("guid", domainGuid, "name", entityOf(get("domains", domainGuid)).get("name").asText()));
			routes.add(route.put("guid", routeGuid));
		}
		return summary;
	}

	private JsonNode appV3(String appGuid) {
		ObjectNode v2 = get("apps", appGuid);
		ObjectNode app = entityOf(v2);
		ArrayNode buildpacks = mapper.createArrayNode();
		if (app.hasNonNull("buildpack")) {
			buildpacks.add(app.get("buildpack").asText());
		}
		ObjectNode v3 = json("guid", appGuid, "name", app.get("name").asText(), "state", app.get("state").asText(),
				"created_at", v2.get("metadata").get("created_at").asText());
		ObjectNode data = json("stack", entityOf(get("stacks", app.get("stack_guid").asText())).get("name").asText());
		data.set("buildpacks", buildpacks);
		v3.set("lifecycle", json("type", "buildpack", "data", data));
		return v3;
	}

	private JsonNode list(String kind, Map<String, List<String>> query, Predicate<ObjectNode> filter) {
		// v2 filters: q=field:value, every one of them must hold
		List<String[]> conditions = new ArrayList<>();
		// Only the field:value form of q is understood, compared as plain text. Cloud Foundry also
		// accepts operators such as IN, >= and <= in q filters.
		query.getOrDefault("q", List.of()).forEach(q -> conditions.add(q.split(":", 2)));
		return page(tables.get(kind).values().stream().filter(resource -> filter.test(entityOf(resource))
				&& conditions.stream().allMatch(c -> entityOf(resource).path(c[0]).asText().equals(c[1]))));
	}

	private JsonNode listV3(String kind, Map<String, List<String>> query) {
		ArrayNode resources = mapper.createArrayNode();
		for (ObjectNode resource : tables.get(kind).values()) {
			ObjectNode entity = entityOf(resource);
			// v3 filters: names=a,b and organization_guids=g hold when the entity's name (organization_guid) is listed
			boolean listed = query.entrySet().stream().filter(filter -> !filter.getKey().equals("page"))
					.allMatch(filter -> Arrays.asList(filter.getValue().get(0).split(","))
							.contains(entity.path(filter.getKey().replaceFirst("s$", "")).asText()));
			if (listed) {
				resources.add(json("guid", resource.get("metadata").get("guid").asText(), "name", entity.get("name").asText(),
						"created_at", resource.get("metadata").get("created_at").asText(), "metadata", mapper.createObjectNode()));
			}
		}
		ObjectNode page = json("pagination", json("total_results", resources.size(), "total_pages", 1));
		page.set("resources", resources);
		return page;
	}

	/**
	 * Everything goes in one page here. Cloud Foundry v2 splits long lists into pages with a
	 * next_url, so the client's paging is never exercised.
	 */
	private static JsonNode page(Stream<? extends JsonNode> resources) {
		ArrayNode array = mapper.createArrayNode();
		resources.forEach(array::add);
		ObjectNode page = json("total_results", array.size(), "total_pages", 1);
		page.set("resources", array);
		return page;
	}

	private String add(String kind, ObjectNode entity) {
		// One counter is shared by all kinds, so guids are the kind plus a number that is not
		// counted per kind. Cloud Foundry uses UUIDs as guids.
		String guid = kind + "-" + (++lastGuid);
		ObjectNode resource = json("metadata", json("guid", guid, "created_at", Instant.now().toString()), "entity", entity);
		tables.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(guid, resource);
		return guid;
	}

	private ObjectNode get(String kind, String guid) {
		ObjectNode resource = tables.getOrDefault(kind, Map.of()).get(guid);
		if (resource == null) {
			throw refusal(404, 10000, "CF-NotFound", "The " + kind + " could not be found: " + guid);
		}
		return resource;
	}

	private String findGuid(String kind, String field, String value) {
		return tables.get(kind).entrySet().stream().filter(e -> entityOf(e.getValue()).path(field).asText().equals(value))
				.map(Map.Entry::getKey).findFirst().orElse(null);
	}

	private static ObjectNode entityOf(JsonNode resource) {
		return (ObjectNode) resource.get("entity");
	}

	/** An object of the given names and values: strings, numbers or JSON nodes. */
	private static ObjectNode json(Object... namesAndValues) {
		ObjectNode node = mapper.createObjectNode();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Object value = namesAndValues[i + 1];
			node.set((String) namesAndValues[i], value instanceof JsonNode ? (JsonNode) value : mapper.valueToTree(value));
		}
		return node;
	}

	private static Refusal refusal(int status, int code, String errorCode, String description) {
		return new Refusal(status, json("code", code, "description", description, "error_code", errorCode));
	}

	private static Map<String, List<String>> parseForm(String form) {
		Map<String, List<String>> result = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] nameAndValue = pair.split("=", 2);
				result.computeIfAbsent(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
						.add(nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return result;
	}

	/** The body of the multipart/form-data part with the given name, or null. */
	private static byte[] multipartPart(byte[] body, String contentType, String name) {
		String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		int start = indexOf(all, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(all, delimiter, headersStart);
			int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (next < 0 || headersEnd < 0) {
				return null;
			}
			String headers = new String(all, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"" + name + "\"")) {
				return Arrays.copyOfRange(all, headersEnd + 4, next);
			}
			start = next;
		}
		return null;
	}

	private static int indexOf(byte[] array, byte[] target, int from) {
		for (int i = from; i <= array.length - target.length; i++) {
			if (Arrays.equals(array, i, i + target.length, target, 0, target.length)) {
				return i;
			}
		}
		return -1;
	}

	private static class Refusal extends RuntimeException {
		private static final long	serialVersionUID	= 1L;
		final int					status;
		final JsonNode				body;

		Refusal(int status, JsonNode body) {
			super(body.toString());
			this.status = status;
			this.body = body;
		}
	}
}
