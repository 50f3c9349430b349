package com.solvolix.hytalechunkeditor;

import com.solvolix.hytalechunkeditor.stubs.SampleSave;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The stand-in's saves, written once per test run into the APPDATA folder that the pom sets under target/. */
public final class Samples {
    private static Path appData;

    private Samples() {
    }

    public static synchronized Path appData() throws IOException {
        if (appData == null) {
            Path dir = Path.of(System.getenv().getOrDefault("APPDATA", "target/test-appdata"));
            assertEquals("test-appdata", dir.getFileName().toString(), "run the tests through Maven");
            if (Files.exists(dir)) {
                try (Stream<Path> s = Files.walk(dir)) {
                    for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
                }
            }
            SampleSave.write(dir);
            appData = dir;
        }
        return appData;
    }

    public static Path world(String save, String world) throws IOException {
        return SampleSave.worldDir(appData(), save, world);
    }

    /** Copies a whole save to {@code tmp/Saves/<save>} and returns the given world's folder in the copy. */
    public static Path copy(String save, String world, Path tmp) throws IOException {
        Path from = SampleSave.savesDir(appData()).resolve(save);
        Path to = tmp.resolve("Saves").resolve(save);
        Files.createDirectories(to.getParent());
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.toList()) Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
        return to.resolve("universe").resolve("worlds").resolve(world);
    }
}
