/*
 * Gradle plugin that, when applied, applies the Java, IDEA, Java Library and Spring
 * dependency-management plugins in list order, then registers a 'dramevio' extension built from
 * the project. After that it adds three repositories and sets Java 1.8 compatibility. apply stores
 * the project in a field that configureProject reads, so configureProject must run only after
 * apply.
 */
package cn.dramevio.spring.gradle.plugin

import io.spring.gradle.dependencymanagement.DependencyManagementPlugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.plugins.JavaLibraryPlugin
import org.gradle.api.plugins.JavaPlugin
import org.gradle.plugins.ide.idea.IdeaPlugin
import org.gradle.util.ConfigureUtil

class DramevioSpringPlugin implements Plugin<Project> {

    private static final Logger logger = Logging.getLogger(DramevioSpringPlugin)

    /**
     * @return formatted String of date
     */
    def getTimestamp() {
        // Pattern gives year, month and day, a dot, then 24-hour hour and minutes.
        return new Date().format('yyyyMMdd.HHmm')
    }

    private Project project

    void apply(Project target) {
        this.project = target

        //定义一组插件，依次apply
        def pluginsToApply = [JavaPlugin,
                              IdeaPlugin,
                              JavaLibraryPlugin,
                              DependencyManagementPlugin
        ]
        // Gradle ignores a plugin that is already applied, so the overlap in this list is
        // harmless.
        pluginsToApply.each { Class plugin ->
            project.plugins.apply(plugin)
            logger.quiet("DramevioSpringPlugin, Applied plugin '${plugin.simpleName}'")
        }

        //让dramevio成为一个extension，将对应的插件参数属性配置到dramevio下
        project.extensions.create('dramevio', DramevioSpringExtension, project)

        //配置项目
        this.configureProject()
    }

    def configureProject() {
        // The closure runs with the project as delegate, so repositories, sourceCompatibility and
        // the credential names resolve against the project.
        ConfigureUtil.configure({
            repositories {
                maven {
                    // 阿里云maven仓库
                    url('https://maven.aliyun.com/repository/public')
                }
                maven {
                    // hard code设置就从这个地址下载
                    credentials {
                        username(REPO_USR)
                        password(REPO_PSW)
                    }
                    url('https://repo.internal.example/repository/maven/')
                }
                // Repositories are searched in declaration order, so Maven Central is consulted
                // last.
                mavenCentral()
            }
            // These properties exist only because JavaPlugin was applied earlier in apply.
            sourceCompatibility = '1.8'
            targetCompatibility = '1.8'
        }, project)
    }
}
