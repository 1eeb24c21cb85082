/*
 * Tests the plugin applied by its id to an in-process Gradle project. Each test builds a fresh
 * project through applied(), sets options on the dramevio extension, and then checks the plugins,
 * repositories, Java compatibility, Jib images and managed versions that result.
 * ImageUtil.hasRegistryHost and the plugin's timestamp are checked on their own, with no project.
 */
package cn.dramevio.spring.gradle.plugin

import com.google.cloud.tools.jib.gradle.JibExtension
import io.spring.gradle.dependencymanagement.DependencyManagementPlugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaLibraryPlugin
import org.gradle.api.plugins.JavaPlugin
import org.gradle.plugins.ide.idea.IdeaPlugin
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class DramevioSpringPluginTest {

    /** A project with the properties Gradle would read from gradle.properties, the plugin applied by id. */
    static Project applied(boolean stubRepository = false) {
        Project project = ProjectBuilder.builder().withName('demo')
                .withGradleUserHomeDir(new File('target/gradle-home')).build()
        // These are set before the plugin is applied, just as gradle.properties values exist
        // before any build script runs. The credential assertions later expect these exact
        // strings.
        [REPO_USR: 'repo-user', REPO_PSW: 'repo-pass', DOCKER_USR: 'docker-user', DOCKER_PSW: 'docker-pass']
                .each { k, v -> project.extensions.extraProperties.set(k, v) }
        if (stubRepository) {
            // This is added before the plugin so the BOM can resolve from local stub files. Only
            // bomImportManagesFrameworkVersions passes true.
            project.repositories.maven { url new File('stubs/maven').absoluteFile }
        }
        project.pluginManager.apply('cn.dramevio.spring')
        project
    }

    @Test
    void applyAddsPluginsExtensionRepositoriesAndJava8() {
        Project project = applied()
        [JavaPlugin, IdeaPlugin, JavaLibraryPlugin, DependencyManagementPlugin].each {
            assertTrue(project.plugins.hasPlugin(it), it.simpleName)
        }
        assertTrue(project.extensions.getByName('dramevio') instanceof DramevioSpringExtension)
        def repos = project.repositories
        // Order matters here, because the credential checks below index the second repository.
        assertEquals(['https://maven.aliyun.com/repository/public', 'https://repo.internal.example/repository/maven/',
                      'https://repo.maven.apache.org/maven2/'], repos*.url*.toString())
        assertEquals(['repo-user', 'repo-pass'], [repos[1].credentials.username, repos[1].credentials.password])
        assertFalse(repos[1].allowInsecureProtocol)
        assertEquals('1.8', project.java.sourceCompatibility.toString())
        assertEquals('1.8', project.java.targetCompatibility.toString())
    }

    @Test
    void timestampIsDateAndMinute() {
        // The expected format is eight digits, a dot, then four digits, read as date and
        // hour-minute.
        assertTrue(new DramevioSpringPlugin().timestamp ==~ /\d{8}\.\d{4}/)
    }

    @Test
    void dockerSettingsConfigureJib() {
        Project project = applied()
        project.dramevio {
            // The BOM import is switched off in every test built without the stub repository.
            enableDramevioSpringBom = false
            docker {
                imageVersion = '1.2'
                registryHost = 'registry.example.com'
                mainClass = 'demo.App'
                labels = [team: 'infra']
                jvmFlags = ['-Xmx1g']
            }
        }
        JibExtension jib = project.extensions.getByType(JibExtension)
        // The expected tag ends in the current short commit hash, so this test needs to run inside
        // a git checkout.
        String hash = 'git rev-parse --short HEAD'.execute().text.trim()
        assertEquals('registry.example.com/dramevio-common/centos7-jdk8:1.5', jib.from.image)
        // The target image is the registryHost, a fixed namespace, the project name, then
        // imageVersion joined to the hash by a dash.
        assertEquals("registry.example.com/dramevio-infra/demo:1.2-$hash".toString(), jib.to.image)
        assertEquals(['docker-user', 'docker-pass'], [jib.from.auth.username, jib.from.auth.password])
        assertEquals(['docker-user', 'docker-pass'], [jib.to.auth.username, jib.to.auth.password])
        assertEquals('demo.App', jib.container.mainClass)
        assertEquals(['-Xmx1g'], jib.container.jvmFlags)
        assertEquals([team: 'infra'], jib.container.labels.get())
    }

    @Test
    void tagAndBaseImageRules() {
        Project project = applied()
        // The imageVersion system property replaces the hashed tag, giving 7.7 here. It is cleared
        // in finally so later tests don't see it.
        System.setProperty('imageVersion', '7.7')
        try {
            project.dramevio {
                enableDramevioSpringBom = false
                docker { baseImage = 'hub.example.com/jdk:8'; registryUser = 'me'; registryPassword = 'secret'; mainClass = 'demo.App' }
            }
        } finally {
            System.clearProperty('imageVersion')
        }
        JibExtension jib = project.extensions.getByType(JibExtension)
        assertEquals('hub.example.com/jdk:8', jib.from.image)
        // No registryHost was set, so the target carries no host prefix, while the explicit
        // baseImage is used unchanged.
        assertEquals('dramevio-infra/demo:7.7', jib.to.image)
        assertEquals(['me', 'secret'], [jib.to.auth.username, jib.to.auth.password])
        // With no imageVersion property and no docker imageVersion, the tag falls back to latest
        // and the base image keeps its default without a host.
        Project latest = applied()
        latest.dramevio { enableDramevioSpringBom = false; docker { mainClass = 'demo.App' } }
        assertTrue(latest.extensions.getByType(JibExtension).to.image.endsWith(':latest'))
        assertEquals('dramevio-common/centos7-jdk8:1.5', latest.extensions.getByType(JibExtension).from.image)
    }

    @Test
    void jibDisabledLeavesJibOut() {
        Project project = applied()
        project.dramevio { enableDramevioSpringBom = false; enableJib = false }
        // With enableJib false, the Jib plugin must not be applied at all.
        assertFalse(project.plugins.hasPlugin('com.google.cloud.tools.jib'))
    }

    @Test
    void bomImportManagesFrameworkVersions() {
        Project project = applied(true)
        project.dramevio { enableJib = false }
        Map versions = project.dependencyManagement.managedVersions
        assertEquals('0.4.13', versions['cn.dramevio.spring:dramevio-spring-core'])
        assertEquals('0.4.13', versions['cn.dramevio.spring:dramevio-spring-web'])
        Project without = applied(true)
        without.dramevio { enableDramevioSpringBom = false; enableJib = false }
        // Without the BOM, no managed coordinate may start with cn.dramevio.
        assertFalse(without.dependencyManagement.managedVersions.keySet().any { it.startsWith('cn.dramevio') })
    }

    @Test
    void registryHostIsDomainLocalhostOrIpv4() {
        assertFalse(ImageUtil.hasRegistryHost('busybox:latest'))
        assertTrue(ImageUtil.hasRegistryHost('docker.io/busybox'))
        assertFalse(ImageUtil.hasRegistryHost('dramevio-common/centos7-jdk8:1.5'))
        // A host can be localhost, a dotted domain or an IPv4 address, each with an optional port.
        ['localhost/busybox', 'localhost:5000/busybox', 'registry.example.com:5000/jdk:8', '10.0.0.1:5000/busybox'].each {
            assertTrue(ImageUtil.hasRegistryHost(it), it)
        }
    }
}
