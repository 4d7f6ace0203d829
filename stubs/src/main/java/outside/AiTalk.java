// Stand-in of the AI talk partner server (see the class comment).
package outside;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the AI talk partner server (the plug-in's EQ_AI_URL). Not an AI: a few rules that read
 * the child's English line and answer it.
 * GET /scenes → {"scenes":[{"key","icon","speaker","speakerJa","home","topics":[…]}]}.
 * POST /talk {"scene","topic","turns","line","level"} → {"reply","topic","done","patterns":[…]} plus
 * "give":{"item","count"} when the line asks for a thing (politely from level 2 on). "patterns" names the
 * ways of speaking found in the line; done is true once the child, after 3 turns, says thanks or goodbye,
 * or after 6 turns.
 */
final class AiTalk {

    private AiTalk() {}

    /** A scene; asks.get(i) is the question that opens topics.get(i). */
    private record Scene(String key, String icon, String speaker, String speakerJa, String home, List<String> topics, List<String> asks) {}

    private static final List<Scene> SCENES = List.of(
            new Scene("cafe", "☕", "Waiter", "カフェの 店員さん", "bakery",
                    List.of("order", "likes"), List.of("What would you like?", "What food do you like?")),
            new Scene("park", "🌳", "Ranger", "公園の 人", "park",
                    List.of("animals", "weather"), List.of("What animal do you like?", "How's the weather today?")),
            new Scene("school", "🏫", "Teacher", "先生", "school",
                    List.of("subjects", "friends"), List.of("What subject do you like?", "Who is your friend?")));

    private static final List<String> NUMBERS = List.of("zero", "one", "two", "three", "four", "five",
            "six", "seven", "eight", "nine", "ten");
    private static final Pattern WANT = Pattern.compile(
            "(?:i want|i'd like|i would like|can i have|may i have)(?: (a|an|some|\\d+|" + String.join("|", NUMBERS) + "))? ([a-z]+)");
    private static final Pattern LIKE = Pattern.compile("i (?:like|love) ([a-z]+)");

    static void install(HttpServer http) {
        http.createContext("/scenes", ex -> {
            StringBuilder b = new StringBuilder("{\"scenes\":[");
            for (Scene s : SCENES) {
                b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"key\":").append(Json.q(s.key()))
                        .append(",\"icon\":").append(Json.q(s.icon())).append(",\"speaker\":").append(Json.q(s.speaker()))
                        .append(",\"speakerJa\":").append(Json.q(s.speakerJa())).append(",\"home\":").append(Json.q(s.home()))
                        .append(",\"topics\":[");
                for (String t : s.topics()) b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(Json.q(t));
                b.append("]}");
            }
            Services.json(ex, 200, b.append("]}").toString());
        });
        http.createContext("/talk", ex -> {
            Map<?, ?> in;
            try { in = (Map<?, ?>) Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }
            catch (RuntimeException e) { Services.json(ex, 400, "{\"error\":\"a JSON object is needed\"}"); return; }
            Scene scene = SCENES.stream().filter(s -> s.key().equals(in.get("scene"))).findFirst().orElse(SCENES.get(0));
            String topic = in.get("topic") instanceof String t && scene.topics().contains(t) ? t : scene.topics().get(0);
            int turns = in.get("turns") instanceof Double d ? d.intValue() : 1;
            int level = in.get("level") instanceof Double d ? d.intValue() : 0;
            Services.json(ex, 200, answer(scene, topic, turns, level, String.valueOf(in.get("line"))));
        });
    }

    /** The partner's answer to one line. */
    private static String answer(Scene scene, String topic, int turns, int level, String line) {
        String s = line.toLowerCase().replaceAll("[^a-z0-9' ]", " ").replaceAll("\\s+", " ").trim();
        List<String> patterns = new ArrayList<>();
        List<String> said = new ArrayList<>();
        String give = "";
        if (s.matches("(hello|hi|good (morning|afternoon|evening))\\b.*")) { patterns.add("greet"); said.add("Hello! Nice to see you."); }
        if (s.matches(".*\\bi(?:'m| am) [a-z]+.*")) { patterns.add("feel"); said.add("I see."); }
        Matcher like = LIKE.matcher(s);
        if (like.find()) { patterns.add("like"); said.add("You like " + like.group(1) + "? Me too!"); }
        boolean polite = s.matches(".*\\b(please|i'd like|i would like|(can|may|could) i have)\\b.*");
        if (polite) patterns.add("polite");
        Matcher want = WANT.matcher(s);
        if (want.find()) {
            patterns.add("want");
            String amount = want.group(1) == null ? "" : want.group(1);
            int n = amount.matches("\\d+") ? Integer.parseInt(amount) : Math.max(1, NUMBERS.indexOf(amount));
            String item = want.group(2).replaceAll("(?<=[^s])s$", "");
            if (level < 2 || polite) {
                said.add("Here you are!");
                give = ",\"give\":{\"item\":" + Json.q(item) + ",\"count\":" + n + "}";
            } else said.add("Can you say it politely? Say \"please\".");
        }
        if (line.trim().endsWith("?") || s.matches("(what|where|who|how|do you|can you)\\b.*")) { patterns.add("ask"); said.add("Good question!"); }
        boolean bye = s.matches(".*\\b(thank|thanks|bye|goodbye|see you)\\b.*");
        if (bye) { patterns.add(s.contains("thank") ? "thanks" : "bye"); said.add(s.contains("thank") ? "You're welcome!" : "See you!"); }
        boolean done = turns >= 6 || (turns >= 3 && bye);
        if (said.isEmpty()) said.add("Sorry? Please say it again in English.");
        if (!done) said.add(scene.asks().get(scene.topics().indexOf(topic)));
        StringBuilder p = new StringBuilder();
        for (String k : patterns) p.append(p.length() == 0 ? "" : ",").append(Json.q(k));
        return "{\"reply\":" + Json.q(String.join(" ", said)) + ",\"topic\":" + Json.q(topic) + ",\"done\":" + done
                + ",\"patterns\":[" + p + "]" + give + "}";
    }
}
