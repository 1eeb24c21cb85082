// Does Gradle's part for example/build.gradle: a real Gradle 8.5 project made in-process, with
// gradle.properties set as project properties, then prints what the build ended up with.
import org.gradle.testfixtures.ProjectBuilder

def dir = new File('example').absoluteFile
def project = ProjectBuilder.builder().withProjectDir(dir).withName('demo')
        .withGradleUserHomeDir(new File('target/gradle-home')).build()
def properties = new Properties()
new File(dir, 'gradle.properties').withInputStream { properties.load(it) }
properties.each { k, v -> project.extensions.extraProperties.set(k, v) }
project.apply(from: 'build.gradle')
// resolved first: reading a repository's credentials gives it some, which a file repository refuses
def managedVersions = project.dependencyManagement.managedVersions

project.repositories.each { println "repository ${it.name}: ${it.url} user=${it.credentials.username}" }
println "sourceCompatibility=${project.java.sourceCompatibility} targetCompatibility=${project.java.targetCompatibility}"
managedVersions.each { println "managed ${it.key}:${it.value}" }
// Gradle's in-process services leave non-daemon worker threads running, which would keep this JVM alive.
System.exit(0)
