// Small working replacement for the maker's microkernel library.
package com.evdaro.common.microkernel.auto;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.tools.Diagnostic;
import javax.tools.StandardLocation;

/**
 * Writes {@code META-INF/services/<spi>} files, one implementation class a line, for every class
 * marked with {@link AutoService}; both the JDK's and the microkernel's loader read them.
 */
public class AutoServiceProcessor extends AbstractProcessor {

    private final Map<String, Set<String>> services = new TreeMap<>();

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return Collections.singleton(AutoService.class.getName());
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (roundEnv.processingOver()) {
            writeServices();
            return false;
        }
        for (Element element : roundEnv.getElementsAnnotatedWith(AutoService.class)) {
            TypeElement type = (TypeElement) element;
            String spi = spiOf(type);
            services.computeIfAbsent(spi, key -> new TreeSet<>())
                    .add(processingEnv.getElementUtils().getBinaryName(type).toString());
        }
        return false;
    }

    private String spiOf(TypeElement type) {
        for (AnnotationMirror mirror : type.getAnnotationMirrors()) {
            if (!mirror.getAnnotationType().toString().equals(AutoService.class.getName())) {
                continue;
            }
            for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : mirror.getElementValues().entrySet()) {
                if (entry.getKey().getSimpleName().contentEquals("spi")) {
                    DeclaredType spi = (DeclaredType) entry.getValue().getValue();
                    return processingEnv.getElementUtils().getBinaryName((TypeElement) spi.asElement()).toString();
                }
            }
        }
        throw new IllegalStateException("no spi on " + type);
    }

    private void writeServices() {
        for (Map.Entry<String, Set<String>> entry : services.entrySet()) {
            String file = "META-INF/services/" + entry.getKey();
            try (Writer writer = processingEnv.getFiler().createResource(StandardLocation.CLASS_OUTPUT, "", file).openWriter()) {
                for (String implementation : entry.getValue()) {
                    writer.write(implementation);
                    writer.write('\n');
                }
            } catch (IOException e) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "cannot write " + file + ": " + e);
            }
        }
    }
}
