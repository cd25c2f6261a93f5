// Stand-in for the app's forecast server, JDK only.
package forecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's forecast server, JDK only. It answers what LinkResolver asks for:
 * <ul>
 * <li>/init?lang= : menu.xml (the pages with their keys, localized names and programs) and the
 * static pages loading.html, nodata.html and impressum.html;</li>
 * <li>/forecasts?pagekey=&amp;wmos=&amp;lang=&amp;temperatureUnit=&amp;distanceUnit=&amp;windUnit= : one
 * forecast element a wmo with the page's HTML (LOCATION where the city's name goes), and the
 * images that the pages name;</li>
 * <li>/images/NAME.png : a plain solid placeholder, one colour each kind.</li>
 * <li>/search?q= : the cities whose name holds the query, in any case.</li>
 * </ul>
 * Every page is computed from the request and the clock; the cities are in stubs/server/cities.tsv.
 * Start it from the project folder: java stubs/server/forecast/ForecastServer.java [port]
 */
public class ForecastServer {

	public static final int DEFAULT_PORT = 18080;
	static final String CITIES = "stubs/server/cities.tsv";

	/** key, parent (null for a section), program, English name, German name */
	private static final String[][] PAGES = {
		{ "city", null, null, "City", "Ort" },
		{ "4day", "city", "city4day", "4 days", "4 Tage" },
		{ "8day", "city", "city8day", "8 days", "8 Tage" },
		{ "12day", "city", "city12day", "12 days", "12 Tage" },
		{ "12hours", "city", "city12hours", "12 hours", "12 Stunden" },
		{ "current", "city", "current", "Now", "Aktuell" },
		{ "rain", null, null, "Rain", "Regen" },
		{ "radarland", "rain", "radar", "Country", "Land" },
		{ "radarregion", "rain", "radar", "Region", "Region" },
		{ "radar", "rain", "radar", "Local", "Lokal" },
		{ "karten", null, null, "Maps", "Karten" },
		{ "over", "karten", "maps", "Overview", "Übersicht" },
		{ "vtx", "karten", "maps", "Highest", "Höchstwerte" },
		{ "vtn", "karten", "maps", "Lowest", "Tiefstwerte" },
		{ "d", "karten", "maps", "Pressure", "Luftdruck" },
		{ "vn", "karten", "maps", "Precipitation", "Niederschlag" },
	};

	/** static page, English text, German text */
	private static final String[][] STATIC_PAGES = {
		{ "loading.html", "Loading…", "Wird geladen…" },
		{ "nodata.html", "No data for this page yet.", "Für diese Seite gibt es noch keine Daten." },
		{ "impressum.html", "Weather forecasts for your cities.", "Wettervorhersagen für Ihre Orte." },
	};

	/** image kind (the name up to "_" or "."), its colour */
	private static final Object[][] COLOURS = {
		{ "sun", 0xF5C400 }, { "cloud", 0x9AA4AE }, { "rain", 0x2D6CDF }, { "snow", 0xDDEEFF },
		{ "over", 0x4C9A2A }, { "vtx", 0xD84315 }, { "vtn", 0x1565C0 }, { "d", 0x6A1B9A }, { "vn", 0x00838F },
		{ "radarland", 0x00695C }, { "radarregion", 0x2E7D32 }, { "radar", 0x558B2F },
	};

	private final HttpServer server;
	/** wmo to name */
	private final Map<String, String> cities = new LinkedHashMap<String, String>();

	private ForecastServer(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get(CITIES), StandardCharsets.UTF_8)) {
			String[] city = line.split("\t");
			if (city.length == 2) cities.put(city[1], city[0]);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static ForecastServer start(int port) throws IOException {
		return new ForecastServer(port);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("forecast server stand-in on http://127.0.0.1:" + port + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		int german = "de".equals(query.get("lang")) ? 1 : 0;
		byte[] body = null;
		String type = "text/xml; charset=utf-8";
		try {
			if (path.equals("/init")) {
				body = utf8(init(german));
			} else if (path.equals("/forecasts")) {
				body = utf8(forecasts(query, german));
			} else if (path.equals("/search")) {
				body = utf8(search(query.getOrDefault("q", "")));
			} else if (path.startsWith("/images/")) {
				body = image(path.substring("/images/".length()));
				type = "image/png";
			}
		} catch (RuntimeException e) {
			body = null;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private String init(int german) {
		StringBuilder menu = new StringBuilder("<init>");
		for (String[] section : PAGES) {
			if (section[1] != null) continue;
			menu.append("<page key=\"").append(section[0]).append("\" name=\"").append(esc(section[3 + german])).append("\">");
			for (String[] page : PAGES) {
				if (section[0].equals(page[1])) {
					menu.append("<subpage key=\"").append(page[0]).append("\" name=\"").append(esc(page[3 + german]))
						.append("\" program=\"").append(page[2]).append("\"/>");
				}
			}
			menu.append("</page>");
		}
		menu.append("</init>");
		StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><init>");
		doc.append(file("menu.xml", menu));
		for (String[] page : STATIC_PAGES) {
			doc.append(file(page[0], html("<p>" + page[1 + german] + "</p>")));
		}
		return doc.append("</init>").toString();
	}

	private String forecasts(Map<String, String> query, int german) {
		String pagekey = query.get("pagekey");
		String[] page = page(pagekey);
		if (page == null || page[1] == null) return null;
		Set<String> images = new TreeSet<String>();
		StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><forecasts>");
		for (String wmo : query.getOrDefault("wmos", "").split(",")) {
			if (!cities.containsKey(wmo)) continue;
			String content = page[1].equals("city") ? cityPage(page, wmo, query, german, images) : imagePage(page, german, images);
			doc.append("<forecast wmo=\"").append(wmo).append("\" pagekey=\"").append(pagekey).append("\"><![CDATA[")
				.append(content).append("]]></forecast>");
		}
		doc.append("<symbols>");
		for (String image : images) {
			doc.append("<image fname=\"").append(image).append("\" url=\"images/").append(image).append("\"/>");
		}
		return doc.append("</symbols></forecasts>").toString();
	}

	private String search(String query) {
		StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cities>");
		for (Map.Entry<String, String> city : cities.entrySet()) {
			if (city.getValue().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
				doc.append("<city><name>").append(esc(city.getValue())).append("</name><wmo>").append(city.getKey()).append("</wmo></city>");
			}
		}
		return doc.append("</cities>").toString();
	}

	/** A city's forecast: days, hours or now, in the units asked for. */
	private String cityPage(String[] page, String wmo, Map<String, String> query, int german, Set<String> images) {
		Locale locale = german == 1 ? Locale.GERMAN : Locale.ENGLISH;
		String temperatureUnit = query.getOrDefault("temperatureUnit", "C");
		String windUnit = query.getOrDefault("windUnit", "kmh");
		LocalDateTime now = LocalDateTime.now();
		StringBuilder rows = new StringBuilder();
		if (page[0].endsWith("day")) {
			int days = Integer.parseInt(page[0].substring(0, page[0].length() - 3));
			for (int i = 0; i < days; i++) {
				LocalDate day = now.toLocalDate().plusDays(i);
				Weather noon = new Weather(wmo, day.atTime(12, 0));
				String when = day.getDayOfWeek().getDisplayName(TextStyle.SHORT, locale) + " " + day.format(DateTimeFormatter.ofPattern("d.M."));
				String temperatures = temperature(new Weather(wmo, day.atTime(15, 0)).celsius, temperatureUnit)
						+ " / " + temperature(new Weather(wmo, day.atTime(3, 0)).celsius, temperatureUnit);
				rows.append(row(images, noon.symbol, when, temperatures, wind(noon.windKmh, windUnit)));
			}
		} else if (page[0].equals("12hours")) {
			for (int i = 1; i <= 12; i++) {
				LocalDateTime hour = now.truncatedTo(ChronoUnit.HOURS).plusHours(i);
				Weather weather = new Weather(wmo, hour);
				rows.append(row(images, weather.symbol, hour.format(DateTimeFormatter.ofPattern("HH:mm")),
						temperature(weather.celsius, temperatureUnit), wind(weather.windKmh, windUnit)));
			}
		} else {
			Weather weather = new Weather(wmo, now);
			rows.append(row(images, weather.symbol, now.format(DateTimeFormatter.ofPattern("HH:mm")), temperature(weather.celsius, temperatureUnit),
					wind(weather.windKmh, windUnit), distance(weather.visibilityKm, query.getOrDefault("distanceUnit", "km"))));
		}
		return html("<h2>LOCATION</h2><p>" + page[3 + german] + "</p><table>" + rows + "</table>");
	}

	/** A map or radar page: one image, new each day (maps) or each five minutes (radar). */
	private String imagePage(String[] page, int german, Set<String> images) {
		String slot = LocalDateTime.now().format(DateTimeFormatter.ofPattern(page[2].equals("radar") ? "yyyyMMddHH" : "yyyyMMdd"));
		if (page[2].equals("radar")) slot += String.format("%02d", LocalDateTime.now().getMinute() / 5 * 5);
		String image = page[0] + "_" + slot + ".png";
		images.add(image);
		return html("<h2>" + page[3 + german] + "</h2><p>LOCATION</p><img src=\"" + image + "\" width=\"100%\">");
	}

	private static String row(Set<String> images, String symbol, String... cells) {
		images.add(symbol + ".png");
		StringBuilder row = new StringBuilder("<tr><td>" + cells[0] + "</td><td><img src=\"" + symbol + ".png\"></td>");
		for (int i = 1; i < cells.length; i++) row.append("<td>").append(cells[i]).append("</td>");
		return row.append("</tr>").toString();
	}

	/** A plain solid placeholder in the colour of its kind. */
	private static byte[] image(String name) {
		String kind = name.split("[_.]")[0];
		for (Object[] colour : COLOURS) {
			if (colour[0].equals(kind) && name.endsWith(".png")) {
				boolean symbol = kind.equals("sun") || kind.equals("cloud") || kind.equals("rain") || kind.equals("snow");
				BufferedImage image = new BufferedImage(symbol ? 48 : 320, symbol ? 48 : 240, BufferedImage.TYPE_INT_RGB);
				int rgb = new Color((Integer) colour[1]).getRGB();
				for (int x = 0; x < image.getWidth(); x++) {
					for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, rgb);
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				try {
					ImageIO.write(image, "png", png);
				} catch (IOException e) {
					return null;
				}
				return png.toByteArray();
			}
		}
		return null;
	}

	/** The weather of a city at an hour: the same for the same city and hour. */
	private static final class Weather {
		final double celsius;
		final double windKmh;
		final double visibilityKm;
		final String symbol;

		Weather(String wmo, LocalDateTime time) {
			long day = time.toLocalDate().toEpochDay();
			// The temperatures are invented rather than forecast, and no outside data is read. The
			// seasonal term runs from 0 °C at day 20 of the year up to 18 °C half a year later.
			// The daily term swings ±4 °C and is lowest at 03:00. Each wmo gets a fixed offset of
			// -3 to +3, and the last term is Gaussian noise seeded by wmo and day.
			double season = 9 - 9 * Math.cos(2 * Math.PI * (time.getDayOfYear() - 20) / 365.0);
			double hourly = -4 * Math.cos(2 * Math.PI * (time.getHour() - 3) / 24.0);
			celsius = season + hourly + Math.floorMod(wmo.hashCode(), 7) - 3 + new Random(Objects.hash(wmo, day)).nextGaussian() * 3;
			Random sky = new Random(Objects.hash(wmo, day, time.getHour() / 6));
			// The sky is just as invented. It is drawn once per six-hour block, seeded by wmo, day
			// and block, so the symbol, the wind of 5 to 45 km/h and the visibility of 30, 15 or 4
			// km change only at 00, 06, 12 and 18 o'clock.
			int cover = sky.nextInt(3);
			symbol = cover == 0 ? "sun" : cover == 1 ? "cloud" : celsius < 1 ? "snow" : "rain";
			windKmh = 5 + sky.nextDouble() * 40;
			visibilityKm = cover == 0 ? 30 : cover == 1 ? 15 : 4;
		}
	}

	private static String temperature(double celsius, String unit) {
		return "F".equals(unit) ? Math.round(celsius * 9 / 5 + 32) + " °F" : Math.round(celsius) + " °C";
	}

	private static String wind(double kmh, String unit) {
		if ("mph".equals(unit)) return Math.round(kmh / 1.609) + " mph";
		if ("ms".equals(unit)) return Math.round(kmh / 3.6) + " m/s";
		return Math.round(kmh) + " km/h";
	}

	private static String distance(double km, String unit) {
		return "mi".equals(unit) ? Math.round(km / 1.609) + " mi" : Math.round(km) + " km";
	}

	private static String[] page(String key) {
		for (String[] page : PAGES) {
			if (page[0].equals(key)) return page;
		}
		return null;
	}

	private static String html(String body) {
		return "<html><head><meta charset=\"utf-8\"><style>body{font-family:sans-serif;background:#EEF4FB;color:#102030}"
				+ "td{padding:4px}</style></head><body>" + body + "</body></html>";
	}

	private static String file(String name, CharSequence content) {
		return "<file name=\"" + name + "\"><![CDATA[" + content + "]]></file>";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] utf8(String text) {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}
}
