/*
 * Finds classes under a package by scanning the classpath with Spring's resource resolver. It
 * reads each class file's metadata without loading the class, and loads only those the optional
 * TypeFilter accepts.
 */
package com.vmware.jvsl.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.SystemPropertyUtils;

public class ResourceUtils {

   public interface TypeFilter {
      boolean match(MetadataReader metadataReader);
   }

   public static List<Class<?>> findTypes(String basePackage, TypeFilter typeFilter)
         throws IOException, ClassNotFoundException {
      ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
      MetadataReaderFactory factory = new CachingMetadataReaderFactory(resourcePatternResolver);
      List<Class<?>> candidates = new ArrayList<Class<?>>();
      String packageSearchPath = "classpath*:" + resolveBasePackage(basePackage) + "/" + "**/*.class";
      Resource[] resources = resourcePatternResolver.getResources(packageSearchPath);
      for (Resource resource : resources) {
         if (resource.isReadable()) {
            MetadataReader metadataReader = factory.getMetadataReader(resource);
            if (typeFilter == null || typeFilter.match(metadataReader)) {
               // Class.forName loads and initializes the class through this class's loader, so
               // static initializers run; a name it cannot find raises ClassNotFoundException.
               candidates.add(Class.forName(metadataReader.getClassMetadata().getClassName()));
            }
         }
      }
      return candidates;
   }

   private static String resolveBasePackage(String basePackage) {
      // ${...} system property placeholders are resolved before the dots become slashes.
      return ClassUtils.convertClassNameToResourcePath(SystemPropertyUtils.resolvePlaceholders(basePackage));
   }
}
