/*
 * Sets up a Gradle build for the dramevio-spring framework: it can import a Maven BOM into Spring
 * dependency management, and it can apply and configure Jib to build a container image.
 * configure() first applies the user's closure to the extension's own properties and only then
 * reads the two enable flags. Settings changed after configure returns therefore have no effect.
 * The inner Docker class holds the image, registry and container settings that configureJib reads.
 */
package cn.dramevio.spring.gradle.plugin

import com.google.cloud.tools.jib.gradle.JibExtension
import com.google.cloud.tools.jib.gradle.JibPlugin
import io.spring.gradle.dependencymanagement.dsl.DependencyManagementExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.util.Configurable
import org.gradle.util.ConfigureUtil

/**
 * DramevioSpringExtension plugin which controls and configures all plugin's function
 */
class DramevioSpringExtension implements Configurable<DramevioSpringExtension> {
  private static final Logger logger = Logging.getLogger(DramevioSpringExtension)
  final Project project

  /**
   * The version for dramevio-spring framework.
   * This defines base built for dramevio application,
   * including base library and versions in cn.dramevio.spring package
   */
  String dramevioSpringVersion = '0.4.13'
  /**
   * Enable this will define base built for dramevio application
   */
  boolean enableDramevioSpringBom = true
  /**
   * Enable this will define and enable jib configuration
   */
  boolean enableJib = true
  /**
   * jib configuration
   */
  Docker docker

  DramevioSpringExtension(Project project) {
    this.project = project
    this.docker = new Docker()
  }

  @Override
  DramevioSpringExtension configure(Closure closure) {
    // The closure runs against this object first, so the flags and Docker values it sets are in
    // place before the steps below read them.
    ConfigureUtil.configureSelf(closure, this)

    if (enableDramevioSpringBom) {
      configureDependencyManagement()
    }
    if (enableJib) {
      // Jib must be applied here, because configureJib looks up JibExtension by type and getByType
      // fails if no such extension is registered.
      project.plugins.apply(JibPlugin)
      logger.quiet("DramevioSpringPlugin, Applied plugin '${JibPlugin.simpleName}'")
      configureJib()
    }
    return this
  }

  /**
   * Lets a build script write a docker { ... } block that edits the single Docker instance made in
   * the constructor.
   */
  def docker(Action<Docker> configureAction) {
    configureAction.execute(docker)
  }

  class Docker {
    /**
     * Base image for jib's container
     */
    String baseImage = 'dramevio-common/centos7-jdk8:1.5'
    /**
     * The image name for jib
     */
    String imageName = project.name
    /**
     * The image tag for jib
     */
    String imageVersion = ''
    /**
     * Registry host of docker image
     */
    String registryHost = ''
    /**
     * Registry namespace of docker image
     */
    String registryNamespace = 'dramevio-infra'
    /**
     * User for running jib
     */
    String registryUser = ''
    /**
     * Password for running jib
     */
    String registryPassword = ''
    /**
     * Main JVM class
     */
    String mainClass

    Map<String, String> labels = [:]

    /**
     * Defaults passed as-is to the container's JVM flags; assigning a new list replaces them
     * rather than adding to them.
     */
    List<String> jvmFlags = [
        '-XshowSettings:vm',
        '-XX:+ExitOnOutOfMemoryError',
        '-Djava.awt.headless=true',
        '-XX:+UseConcMarkSweepGC',
        '-XX:+UseCMSInitiatingOccupancyOnly',
        '-XX:CMSInitiatingOccupancyFraction=70',
        '-XX:NewRatio=3',
    ]
  }

  def configureDependencyManagement() {
    String dramevioSpringBom = "cn.dramevio.spring:dramevio-spring-bom:${dramevioSpringVersion}"
    // getByType fails unless the dependency management plugin's extension is already registered on
    // the project.
    ConfigureUtil.configure({
      dependencyManagement {
        imports {
          mavenBom dramevioSpringBom
        }
      }
    }, project.extensions.getByType(DependencyManagementExtension))
  }

  /**
   * Returns '-' plus the short commit hash, for example '-abc1234'. It returns an empty string
   * when git exits non-zero or cannot be started.
   */
  static def getGitRevisionHash() {
    try {
      def process = 'git rev-parse --short HEAD'.execute()
      def exitValue = process.waitFor()
      if (exitValue == 0) {
        return "-" + process.text.trim()
      }
    }
    catch (IOException ignored) {
    }
    return ''
  }

  def configureJib() {
    JibExtension jibExtension = project.extensions.getByType(JibExtension)
    // An empty or null registryUser falls back to the project property DOCKER_USR.
    def dockerUser = docker.registryUser ? docker.registryUser : project.DOCKER_USR
    def dockerPass = docker.registryPassword ? docker.registryPassword : project.DOCKER_PSW

    String imageVersion
    // For example, imageVersion '1.2' at commit abc1234 gives the tag '1.2-abc1234'. If
    // imageVersion is left empty, the tag comes from -DimageVersion, or 'latest' by default.
    if (docker.imageVersion) {
      imageVersion = docker.imageVersion + getGitRevisionHash()
    } else {
      // without a configured version, fall back to the imageVersion system property
      imageVersion = System.getProperty('imageVersion', 'latest')
    }

    // registryHost and a slash, or nothing when registryHost is empty
    def registryPrefix = docker.registryHost ? docker.registryHost + '/' : ''
    def baseImage = docker.baseImage
    // A base image without its own registry host gets registryPrefix put in front of it.
    if (!ImageUtil.hasRegistryHost(baseImage)) {
      baseImage = registryPrefix + baseImage
    }

    ConfigureUtil.configure({
      from {
        image = baseImage
        auth {
          username = dockerUser
          password = dockerPass
        }
      }

      to {
        // The target reference is host/namespace/name:tag, or namespace/name:tag without a
        // registryHost, and it reuses the same credentials as the base image pull.
        image = registryPrefix + docker.registryNamespace + '/' + docker.imageName + ':' + imageVersion
        auth {
          username = dockerUser
          password = dockerPass
        }
      }

      container {
        jvmFlags = docker.jvmFlags

        mainClass = docker.mainClass

        labels = docker.labels
      }
    }, jibExtension)
    // Values are read back from the extension, so the log shows what Jib will actually use.
    logger.quiet("DramevioSpringPlugin, jib configuration: from.image={}, to.image={}, container.mainClass={}, container.jvmFlags={}, extraDirectories={}",
        jibExtension.getFrom().getImage(), jibExtension.getTo().getImage(), jibExtension.getContainer().mainClass, jibExtension.getContainer().getJvmFlags(), jibExtension.getExtraDirectories().getPaths())
  }
}
