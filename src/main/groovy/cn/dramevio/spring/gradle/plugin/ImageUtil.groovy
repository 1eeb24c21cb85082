package cn.dramevio.spring.gradle.plugin

/**
 * Image utilities
 *
 */
class ImageUtil {

    static hasRegistryHost(String imageName) {
        String[] parts = imageName.split("/")
        if (parts.length <= 1) {
            // Image name only: "busybox", "busybox:latest"
            return false
        }
        // Multi-segment name: "docker.io/busybox", "registry.example/repo/busybox:latest"
        String registryHost = parts[0]
        // A registry host ends with a domain suffix, or is localhost or an IPv4 address, with an optional port
        String regex = "^(localhost|.*\\.[a-z]{2,}|\\d+(\\.\\d+){3})(:\\d+)?\$"
        if (registryHost.toLowerCase() =~ regex) {
            // registry host
            return true
        } else {
            // repo name
            return false
        }
    }

}
