/*
 * Part of the stand-in server (see StubServer): its in-memory tables. Each table is seeded from
 * stubs/server/data/<table>.tsv (first line: column names; then one row a line, tab-separated).
 */
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

    public Store() {
        reset();
    }

    /** Drops every change and loads the seed files again. */
    public synchronized void reset() {
        tables.clear();
        Path dir = Paths.get(System.getProperty("kyauth.stub.data", "stubs/server/data"));
        try (var files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                if (!name.endsWith(".tsv")) continue;
                List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                String[] cols = lines.get(0).split("\t", -1);
                List<Map<String, String>> rows = new ArrayList<>();
                for (String line : lines.subList(1, lines.size())) {
                    if (line.isEmpty()) continue;
                    String[] vals = line.split("\t", -1);
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 0; i < cols.length; i++) row.put(cols[i], i < vals.length ? vals[i] : "");
                    rows.add(row);
                }
                tables.put(name.substring(0, name.length() - 4), rows);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server data not found in " + dir.toAbsolutePath(), e);
        }
    }

    public synchronized List<Map<String, String>> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /** The first row whose column equals value, or null. */
    public synchronized Map<String, String> find(String table, String column, String value) {
        for (Map<String, String> row : rows(table)) {
            if (value != null && value.equals(row.get(column))) return row;
        }
        return null;
    }

    public synchronized List<Map<String, String>> findAll(String table, String column, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows(table)) {
            if (value != null && value.equals(row.get(column))) out.add(row);
        }
        return out;
    }

    public synchronized Map<String, String> insert(String table, Map<String, String> row) {
        rows(table).add(row);
        return row;
    }

    /** The next free integer in a column (1 when the table is empty). */
    public synchronized int nextId(String table, String column) {
        int max = 0;
        for (Map<String, String> row : rows(table)) {
            try {
                max = Math.max(max, Integer.parseInt(row.get(column)));
            } catch (NumberFormatException e) {
                // not a number: skipped
            }
        }
        return max + 1;
    }
}
