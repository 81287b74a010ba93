// Replacement for the app's own server (the one com.gardetix.volley.ControlaVolley calls): every
// endpoint the app posts to, answered from its own small data (stubs/server/dados.txt) by real
// lookup and filtering, plus the files the setup screens download (GET download/<file>, or
// redir/<file>, which redirects there), served from a directory, and the location lookup of the
// caller's address (GET localizacao, where the system property servidor.localizacao points the app).
// Run from the project root: java stubs/server/ServidorCifras.java <port> [files dir]
// (files dir: default the system property "arquivos", else target/server-files).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * All data sits in static lists and maps that carregar fills once; logins, tokens, profiles,
 * purchase logs and redemptions exist only in memory.
 */
public class ServidorCifras {

    record Genero(int codigo, String nome) {}
    record Artista(int codigo, Genero genero, String nome, int acesso) {}
    record Musica(int codigo, Artista artista, String nome) {}
    /**
     * original is null when the seventh field of the data line is empty; texto is the block of
     * lines up to a lone ".", each ending in a newline.
     */
    record Cifra(int codigo, Musica musica, String tom, String afinacao, int capo, Integer original, String texto) {}
    record Cupom(int codigo, int aplicativo, String cupom, String nome, String sku, String descricao, LocalDate validade) {}
    /**
     * prefixo is tested with startsWith against the caller's address text.
     */
    record Local(String prefixo, String pais, String siglaPais, String estado, String siglaEstado, String cidade, double latitude, double longitude) {}

    static final List<Artista> artistas = new ArrayList<>();
    static final List<Musica> musicas = new ArrayList<>();
    static final List<Cifra> cifras = new ArrayList<>();
    static final List<Cupom> cupons = new ArrayList<>();
    static final List<Local> locais = new ArrayList<>();
    /**
     * Maps a serialized login request to a user code; codes are handed out as size plus one, so 1,
     * 2, 3 in order of first login.
     */
    static final Map<String, Integer> usuarios = new HashMap<>();
    /**
     * Maps each token to a user code; every login adds a token and none is removed, so a user's
     * earlier tokens stay valid.
     */
    static final Map<String, Integer> tokens = new HashMap<>();
    static final Map<Integer, Map<String, Object>> informacoes = new HashMap<>();
    /**
     * Keyed by String.valueOf of purchaseToken, so a later log with the same token replaces the
     * earlier one, and a missing token is stored under "null".
     */
    static final Map<String, Object> assinaturas = new HashMap<>();
    /**
     * Entries are "user:coupon" text; since this is a set, redeeming the same coupon twice keeps
     * one entry.
     */
    static final Set<String> resgates = new HashSet<>();
    static Path arquivos;

    /**
     * args[0], the port, is required; the files directory comes from args[1], then the arquivos
     * property, then the default; the data file comes from the dados property.
     */
    public static void main(String[] args) throws Exception {
        int porta = Integer.parseInt(args[0]);
        arquivos = Path.of(args.length > 1 ? args[1] : System.getProperty("arquivos", "target/server-files"));
        carregar(Path.of(System.getProperty("dados", "stubs/server/dados.txt")));
        HttpServer servidor = HttpServer.create(new InetSocketAddress(porta), 0);
        // One context for "/" sends every path to atender; no executor is set, so exchanges run on
        // the server's own thread, one after another.
        servidor.createContext("/", ServidorCifras::atender);
        servidor.start();
        System.out.println("Servidor em http://localhost:" + porta + "/ (arquivos em " + arquivos.toAbsolutePath() + ")");
    }

    /**
     * Each line is a tag followed by fields split on "|"; the -1 limit keeps trailing empty
     * fields, so c[6] exists even when empty. A line can refer only to earlier lines: an artista
     * whose genero has not been read gets null, and a musica or cifra whose parent is missing
     * makes loading throw. Unknown tags and blank lines are skipped.
     */
    static void carregar(Path dados) throws IOException {
        Map<Integer, Genero> generos = new HashMap<>();
        List<String> linhas = Files.readAllLines(dados, UTF_8);
        for (int i = 0; i < linhas.size(); i++) {
            String[] c = linhas.get(i).split("\\|", -1);
            switch (c[0]) {
                case "genero" -> generos.put(num(c[1]), new Genero(num(c[1]), c[2]));
                case "artista" -> artistas.add(new Artista(num(c[1]), generos.get(num(c[2])), c[3], num(c[4])));
                case "musica" -> musicas.add(new Musica(num(c[1]), artista(num(c[2])), c[3]));
                case "cifra" -> {
                    StringBuilder texto = new StringBuilder();
                    // i moves past each body line and past the closing ".", so the outer loop
                    // resumes after the block. Example: "cifra|7|3|G|std|2|", then "Am C", then
                    // "." gives cifra 7 of musica 3 with capo 2, original null and texto "Am C\n".
                    while (!linhas.get(++i).equals(".")) {
                        texto.append(linhas.get(i)).append('\n');
                    }
                    Musica musica = musicas.stream().filter(m -> m.codigo() == num(c[2])).findFirst().orElseThrow();
                    cifras.add(new Cifra(num(c[1]), musica, c[3], c[4], num(c[5]), c[6].isEmpty() ? null : num(c[6]), texto.toString()));
                }
                case "cupom" -> cupons.add(new Cupom(num(c[1]), num(c[2]), c[3], c[4], c[5], c[6], LocalDate.parse(c[7])));
                case "local" -> locais.add(new Local(c[1], c[2], c[3], c[4], c[5], c[6], Double.parseDouble(c[7]), Double.parseDouble(c[8])));
                default -> { }
            }
        }
    }

    /**
     * The order of checks matters: GET localizacao comes first, and any other GET is a file
     * request; only the remaining methods read a JSON body. login needs no token, and logger
     * accepts a bad token. Every other path needs a valid token and answers 401 without one. Any
     * exception gives 400 with an empty object.
     */
    static void atender(HttpExchange troca) throws IOException {
        // Drops the leading slash, so "/artista/getArtistasFiltro" becomes
        // "artista/getArtistasFiltro".
        String caminho = troca.getRequestURI().getPath().substring(1);
        try {
            if (troca.getRequestMethod().equals("GET") && caminho.equals("localizacao")) {
                localizacao(troca);
                return;
            }
            if (troca.getRequestMethod().equals("GET")) {
                arquivo(troca, caminho);
                return;
            }
            Object corpo = new Leitor(new String(troca.getRequestBody().readAllBytes(), UTF_8)).valor();
            // An empty body reads as null and a non-object body is ignored; both become an empty
            // map, which login answers with 401.
            Map<?, ?> pedido = corpo instanceof Map<?, ?> m ? m : Map.of();
            if (caminho.equals("login/auth")) {
                Object login = login(pedido);
                responder(troca, login == null ? 401 : 200, login == null ? Map.of() : login);
                return;
            }
            // The user is resolved before the logger branch so that the log line can show it, or
            // show null.
            Integer usuario = usuario(pedido.get("tokenUsuario"));
            if (caminho.equals("logger/loggerEvento")) {
                System.out.println("evento " + escrever(pedido.get("logger")) + " usuario " + usuario);
                responder(troca, 200, Map.of());
                return;
            }
            if (usuario == null) {
                responder(troca, 401, Map.of());
                return;
            }
            // filtro is a name fragment for the searches and a code for the lookups; a code goes
            // through num, so 5.0 counts as 5, and a non-numeric code gives 400.
            Object filtro = pedido.get("filtro");
            switch (caminho) {
                case "artista/getArtistasFiltro" -> responder(troca, 200, artistasComNome(filtro).stream().map(ServidorCifras::retornoArtista).toList());
                // Returns artists and songs whose normalized names contain filtro, each list
                // sorted by normalized name; cifras is always empty.
                case "busca/getArtistasMusicas" -> responder(troca, 200, objeto(
                        "artistas", artistasComNome(filtro).stream().map(ServidorCifras::artistaJson).toList(),
                        "musicas", musicas.stream().filter(m -> contem(m.nome(), filtro)).sorted(Comparator.comparing(m -> normal(m.nome()))).map(ServidorCifras::musicaJson).toList(),
                        "cifras", List.of()));
                case "musica/getMusicasArtista" -> responder(troca, 200, musicas.stream().filter(m -> m.artista().codigo() == num(filtro))
                        .sorted(Comparator.comparing(m -> normal(m.nome())))
                        .map(m -> objeto("codigo", m.codigo(), "nome", m.nome(), "retornoArtista", retornoArtista(m.artista()))).toList());
                case "cifra/getCifrasByMusica" -> responder(troca, 200, cifrasJson(c -> c.musica().codigo() == num(filtro)));
                case "cifra/getCifrasByArtista" -> responder(troca, 200, cifrasJson(c -> c.musica().artista().codigo() == num(filtro)));
                // Matches exactly after normalization, so " Ação" and "acao" name the same artist.
                case "cifra/getCifrasByNomeArtista" -> responder(troca, 200, cifrasJson(c -> normal(c.musica().artista().nome()).equals(normal(filtro))));
                case "cupomResgate/informacoesCupom", "cupomResgate/resgatarCupom" -> cupom(troca, caminho, usuario, filtro);
                case "usuarioInformacao/saveOrUpdate" -> {
                    // Stores a copy of the sent object with codigo forced to the caller's code; a
                    // missing usuarioInformacao throws and gives 400.
                    Map<String, Object> informacao = new LinkedHashMap<>((Map<String, Object>) pedido.get("usuarioInformacao"));
                    informacao.put("codigo", usuario);
                    informacoes.put(usuario, informacao);
                    responder(troca, 200, informacao);
                }
                case "assinatura/log" -> {
                    Map<?, ?> assinatura = (Map<?, ?>) pedido.get("assinatura");
                    assinaturas.put(String.valueOf(assinatura.get("purchaseToken")), assinatura);
                    responder(troca, 200, Map.of());
                }
                default -> responder(troca, 404, Map.of());
            }
        } catch (Exception e) {
            e.printStackTrace();
            responder(troca, 400, Map.of());
        }
    }

    // A user is known by the code the server gave it, or else by the data the app sends (name and
    // social network): the first login with new data registers a new user.
    static Object login(Map<?, ?> usuario) {
        // An empty request, which includes a missing or non-object body, gets no login and
        // therefore 401.
        if (usuario.isEmpty()) {
            return null;
        }
        Object dado = usuario.get("codigo");
        // A codigo the server already issued is reused. Otherwise the whole serialized request is
        // the key, so the same data in the same key order returns the same code, and anything else
        // registers a new one.
        Integer codigo = dado != null && usuarios.containsValue(num(dado)) ? num(dado)
                : usuarios.computeIfAbsent(escrever(usuario), k -> usuarios.size() + 1);
        // Every login gets a fresh random token, which is returned together with the user code.
        String token = UUID.randomUUID().toString();
        tokens.put(token, codigo);
        return objeto("token", token, "usuario", codigo);
    }

    static Integer usuario(Object tokenUsuario) {
        if (!(tokenUsuario instanceof Map<?, ?> t)) {
            return null;
        }
        Integer codigo = tokens.get(String.valueOf(t.get("token")));
        // The token must be known and its code must equal usuario; codigo is unboxed, so the
        // comparison is numeric rather than by reference.
        return codigo != null && t.get("usuario") != null && codigo == num(t.get("usuario")) ? codigo : null;
    }

    static void cupom(HttpExchange troca, String caminho, int usuario, Object filtro) throws IOException {
        // Coupon codes match case-insensitively, after the filter is trimmed.
        Cupom cupom = cupons.stream().filter(c -> c.cupom().equalsIgnoreCase(String.valueOf(filtro).trim())).findFirst().orElse(null);
        if (cupom == null) {
            responder(troca, 400, Map.of());
        } else if (cupom.validade().isBefore(LocalDate.now())) {
            responder(troca, 410, Map.of());
        } else if (caminho.endsWith("informacoesCupom")) {
            responder(troca, 200, objeto("codigo", cupom.codigo(), "aplicativo", objeto("codigo", cupom.aplicativo()),
                    "nome", cupom.nome(), "sku", cupom.sku(), "descricao", cupom.descricao(), "cupom", cupom.cupom()));
        } else {
            // Redeeming only records the pair; a repeated redemption also gets 200.
            resgates.add(usuario + ":" + cupom.cupom());
            responder(troca, 200, Map.of());
        }
    }

    // The place of the caller's address (the "local" line with the longest matching prefix), in the
    // keys of the app's Gson target (SongDetails), which UserLocationSync reads as: artist and key
    // the country and its code, tuning and capo the state and its code, lyrics the city, rating and
    // duration the latitude and longitude. An address of no known place: 404.
    static void localizacao(HttpExchange troca) throws IOException {
        String endereco = troca.getRemoteAddress().getAddress().getHostAddress();
        // The longest matching prefix wins: with prefixes "ab" and "abc", the text "abcd" picks
        // "abc". An empty prefix matches every address, so it acts as a fallback.
        Local local = locais.stream().filter(l -> endereco.startsWith(l.prefixo()))
                .max(Comparator.comparing(l -> l.prefixo().length())).orElse(null);
        if (local == null) {
            responder(troca, 404, Map.of());
        } else {
            responder(troca, 200, objeto("artist", local.pais(), "key", local.siglaPais(), "tuning", local.estado(),
                    "capo", local.siglaEstado(), "lyrics", local.cidade(), "rating", local.latitude(), "duration", local.longitude()));
        }
    }

    /**
     * The first segment picks the action and the rest names the file: "download/a/b.zip" gives
     * "download" and "a/b.zip". The normalized path must stay under the root and be a regular
     * file, even for redir, or the answer is 404.
     */
    static void arquivo(HttpExchange troca, String caminho) throws IOException {
        String[] partes = caminho.split("/", 2);
        Path arquivo = partes.length == 2 ? arquivos.resolve(partes[1]).normalize() : null;
        if (arquivo == null || !arquivo.startsWith(arquivos.normalize()) || !Files.isRegularFile(arquivo)) {
            troca.sendResponseHeaders(404, -1);
        } else if (partes[0].equals("redir")) {
            // The redirect target is rebuilt from the Host header and points at the same file's
            // download path; -1 means the response has no body.
            troca.getResponseHeaders().set("Location", "http://" + troca.getRequestHeaders().getFirst("Host") + "/download/" + partes[1]);
            troca.sendResponseHeaders(302, -1);
        } else if (partes[0].equals("download")) {
            troca.sendResponseHeaders(200, Files.size(arquivo));
            try (OutputStream saida = troca.getResponseBody()) {
                Files.copy(arquivo, saida);
            }
        } else {
            troca.sendResponseHeaders(404, -1);
        }
        troca.close();
    }

    static List<Artista> artistasComNome(Object filtro) {
        return artistas.stream().filter(a -> contem(a.nome(), filtro)).sorted(Comparator.comparing(a -> normal(a.nome()))).toList();
    }

    /**
     * A null original is left out of the JSON, because escrever skips null map values.
     */
    static List<Object> cifrasJson(java.util.function.Predicate<Cifra> filtro) {
        return cifras.stream().filter(filtro).map(c -> (Object) objeto("codigo", c.codigo(), "musica", musicaJson(c.musica()),
                "capo", c.capo(), "afinacao", c.afinacao(), "tom", c.tom(), "cifra", c.texto(), "codigoCifraOriginal", c.original())).toList();
    }

    static Map<String, Object> retornoArtista(Artista a) {
        return objeto("codigo", a.codigo(), "nome", a.nome(), "letra", letra(a));
    }

    static Map<String, Object> artistaJson(Artista a) {
        return objeto("acesso", a.acesso(), "codigo", a.codigo(), "genero", objeto("codigo", a.genero().codigo(), "nome", a.genero().nome()),
                "letra", letra(a), "nome", a.nome());
    }

    static Map<String, Object> musicaJson(Musica m) {
        // versoes counts cifras by instance; each Cifra holds the exact Musica object found at
        // load time, so == matches.
        return objeto("codigo", m.codigo(), "nome", m.nome(), "artista", artistaJson(m.artista()),
                "versoes", cifras.stream().filter(c -> c.musica() == m).count());
    }

    static Artista artista(int codigo) {
        return artistas.stream().filter(a -> a.codigo() == codigo).findFirst().orElseThrow();
    }

    static String letra(Artista a) {
        // Takes the uppercased first character of the normalized name, so "Ária" gives "A"; an
        // empty name throws.
        return normal(a.nome()).substring(0, 1).toUpperCase();
    }

    static boolean contem(String nome, Object filtro) {
        return normal(nome).contains(normal(filtro));
    }

    static String normal(Object texto) {
        // Trims, splits accented letters into base letters and marks (NFD), drops the marks and
        // lowercases: " Ação " becomes "acao".
        return Normalizer.normalize(String.valueOf(texto).trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    static int num(Object valor) {
        // Numbers are truncated by intValue (2.9 gives 2); anything else is trimmed and parsed,
        // and throws if it is not an integer.
        return valor instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(valor).trim());
    }

    /**
     * Takes keys and values in alternation and keeps insertion order; keys must be Strings and the
     * count must be even, or it throws.
     */
    static Map<String, Object> objeto(Object... chavesValores) {
        Map<String, Object> objeto = new LinkedHashMap<>();
        for (int i = 0; i < chavesValores.length; i += 2) {
            objeto.put((String) chavesValores[i], chavesValores[i + 1]);
        }
        return objeto;
    }

    static void responder(HttpExchange troca, int status, Object corpo) throws IOException {
        // The body is built first so that its exact byte length can go into the headers; closing
        // the stream ends the exchange.
        byte[] bytes = escrever(corpo).getBytes(UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(status, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }

    /**
     * Map entries with null values are skipped. Whole doubles print without a fraction (3.0 as
     * "3", 3.5 as "3.5"); this matters because Leitor reads every number as a Double. Control
     * characters other than newline become four-digit hex escapes.
     */
    static String escrever(Object valor) {
        if (valor == null) {
            return "null";
        } else if (valor instanceof Map<?, ?> m) {
            StringBuilder s = new StringBuilder("{");
            m.forEach((k, v) -> {
                if (v != null) {
                    s.append(s.length() > 1 ? "," : "").append(escrever(k)).append(':').append(escrever(v));
                }
            });
            return s.append('}').toString();
        } else if (valor instanceof List<?> l) {
            return "[" + String.join(",", l.stream().map(ServidorCifras::escrever).toList()) + "]";
        } else if (valor instanceof Double d && d == Math.rint(d)) {
            return String.valueOf(d.longValue());
        } else if (valor instanceof Number || valor instanceof Boolean) {
            return String.valueOf(valor);
        }
        StringBuilder s = new StringBuilder("\"");
        for (char ch : valor.toString().toCharArray()) {
            switch (ch) {
                case '"' -> s.append("\\\"");
                case '\\' -> s.append("\\\\");
                case '\n' -> s.append("\\n");
                default -> s.append(ch < ' ' ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return s.append('"').toString();
    }

    // Minimal JSON reader: objects, arrays, strings, numbers (as Double), true, false, null.
    static class Leitor {
        final String texto;
        int pos;

        Leitor(String texto) {
            this.texto = texto;
        }

        /**
         * Branches on the first non-space character; at the end of the text it returns null.
         */
        Object valor() {
            espacos();
            if (pos >= texto.length()) {
                return null;
            }
            char ch = texto.charAt(pos);
            if (ch == '{') {
                Map<String, Object> objeto = new LinkedHashMap<>();
                pos++;
                while (!fecha('}')) {
                    String chave = (String) valor();
                    espacos();
                    // Skips the character after the key, expected to be the colon, without
                    // checking it.
                    pos++;
                    objeto.put(chave, valor());
                }
                return objeto;
            } else if (ch == '[') {
                List<Object> lista = new ArrayList<>();
                pos++;
                while (!fecha(']')) {
                    lista.add(valor());
                }
                return lista;
            } else if (ch == '"') {
                StringBuilder s = new StringBuilder();
                // A string with no closing quote runs past the end and throws.
                while ((ch = texto.charAt(++pos)) != '"') {
                    if (ch == '\\') {
                        ch = texto.charAt(++pos);
                        switch (ch) {
                            case 'n' -> s.append('\n');
                            case 't' -> s.append('\t');
                            case 'r' -> s.append('\r');
                            case 'b' -> s.append('\b');
                            case 'f' -> s.append('\f');
                            case 'u' -> {
                                // Reads the next four hex digits as one char, so "00e3" gives "ã";
                                // pos is left on the last digit, and the loop's ++pos moves past
                                // it.
                                s.append((char) Integer.parseInt(texto.substring(pos + 1, pos + 5), 16));
                                pos += 4;
                            }
                            default -> s.append(ch);
                        }
                    } else {
                        s.append(ch);
                    }
                }
                pos++;
                return s.toString();
            }
            int inicio = pos;
            while (pos < texto.length() && ",}] \t\r\n".indexOf(texto.charAt(pos)) < 0) {
                pos++;
            }
            String palavra = texto.substring(inicio, pos);
            return switch (palavra) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                // Any other token is read as a Double, so "12" gives 12.0; a bad token throws.
                default -> Double.parseDouble(palavra);
            };
        }

        /**
         * Skips one comma before testing for the closing character, so both "[1,2]" and a trailing
         * "[1,]" parse; at the end of the text, charAt throws.
         */
        boolean fecha(char fim) {
            espacos();
            if (texto.charAt(pos) == ',') {
                pos++;
                espacos();
            }
            if (texto.charAt(pos) == fim) {
                pos++;
                return true;
            }
            return false;
        }

        void espacos() {
            while (pos < texto.length() && Character.isWhitespace(texto.charAt(pos))) {
                pos++;
            }
        }
    }
}
