// Stand-in for the host: a resource manager reading <assets|data>/<namespace>/<path> from the classpath.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;

    public ClasspathResourceManager(PackType type) {
        this.root = type.getDirectory();
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        this.loader = context != null ? context : ClasspathResourceManager.class.getClassLoader();
    }

    private String file(ResourceLocation id) { return root + "/" + id.getNamespace() + "/" + id.getPath(); }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.getLast());
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation id) {
        List<Resource> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(file(id)))) out.add(new Resource(url.toString(), url));
        } catch (IOException ignored) {
            // An unreadable classpath entry simply adds nothing.
        }
        Collections.reverse(out);
        return out;
    }

    /** Every file under <root>/<namespace>/<directory>/ on the classpath whose id passes the filter. */
    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL base = roots.nextElement();
                for (String entry : entries(base)) {
                    int slash = entry.indexOf('/');
                    if (slash < 0) continue;
                    String namespace = entry.substring(0, slash), path = entry.substring(slash + 1);
                    if (!path.startsWith(directory + "/")) continue;
                    ResourceLocation id = ResourceLocation.tryBuild(namespace, path);
                    if (id == null || !filter.test(id)) continue;
                    URL url = new URL(base.toString() + "/" + entry);
                    out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(base.toString(), url));
                }
            }
        } catch (IOException | URISyntaxException ignored) {
            // An unreadable classpath entry simply adds nothing.
        }
        return out;
    }

    private static List<String> entries(URL base) throws IOException, URISyntaxException {
        List<String> out = new ArrayList<>();
        if ("file".equals(base.getProtocol())) {
            Path dir = Path.of(base.toURI());
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(Files::isRegularFile).forEach(f -> out.add(dir.relativize(f).toString().replace('\\', '/')));
            }
        } else if (base.openConnection() instanceof JarURLConnection jar) {
            String prefix = jar.getEntryName() + "/";
            try (JarFile file = jar.getJarFile()) {
                for (JarEntry entry : Collections.list(file.entries()))
                    if (!entry.isDirectory() && entry.getName().startsWith(prefix)) out.add(entry.getName().substring(prefix.length()));
            }
        }
        return out;
    }
}
