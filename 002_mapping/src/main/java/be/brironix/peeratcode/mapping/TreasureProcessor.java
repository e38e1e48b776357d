package be.brironix.peeratcode.mapping;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic.Kind;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

public class TreasureProcessor extends AbstractProcessor {

	@Override
	public synchronized void init(ProcessingEnvironment processingEnv) {

		super.init(processingEnv);

	}

	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {

		Messager messager = processingEnv.getMessager();

		for (TypeElement treasure : annotations) {

			Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(treasure);

			for (Element element : elements) {

				messager.printMessage(Kind.WARNING, "I tried", element);
				File source = null;

				try {

					// substring(6) strips the "file:/" prefix of the generated sources URI
					FileObject resource = processingEnv.getFiler().getResource(StandardLocation.SOURCE_OUTPUT, "", "");
					File file = new File(resource.toUri().toString().substring(6)
							+ "/be/brironix/peeratcode/model/Badge.class");

					if (file.exists()) {

						messager.printMessage(Kind.WARNING, "I was created it", element);

						// Leaves process entirely once Badge.class exists, so later elements and
						// annotations in this round get no messages, and the annotations are still
						// claimed.
						return true;

					}

					source = new File(resource.toUri().toString().substring(6)
							+ "/be/brironix/peeratcode/model/Badge.java");
					if (!source.exists()) {

						// FileWriter does not create missing directories, so the package path is
						// made first.
						File parent = source.getParentFile();
						if (!parent.exists())
							parent.mkdirs();
						source.createNewFile();

					}

					Writer writer = new FileWriter(source);

					writer.append("package be.brironix.peeratcode.model;\n\n");
					writer.append("public class Badge{\n");

					writer.append("public Badge(){ }\n");

					writer.append("}\n");

					writer.flush();
					writer.close();

					// compile the generated Badge source, then drop the .java file
					Process p = Runtime.getRuntime().exec("javac be/brironix/peeratcode/model/Badge.java", new String[0],
							new File("C:\\Users\\devuser\\eclipse-workspace\\peer-at-code-backend\\.generated"));
					// Waits for javac to finish so the source is not deleted while it is still
					// being read.
					p.waitFor();

					source.delete();

					messager.printMessage(Kind.WARNING, "We created it !", element);

				} catch (Exception e) {

					e.printStackTrace();
					// source is still null here if the failure came before it was assigned.
					messager.printMessage(Kind.WARNING, "We not created it ! (" + source + ") " + e.getMessage(), element);
				}

			}

		}

		// Returning true claims Treasure, so no later processor is offered it.
		return true;

	}

	@Override
	public Set<String> getSupportedAnnotationTypes() {
		return new HashSet<>(Arrays.asList(Treasure.class.getCanonicalName()));
	}

	@Override
	public SourceVersion getSupportedSourceVersion() {
		// Running on a newer source level makes javac warn about this processor.
		return SourceVersion.RELEASE_8;
	}

}
