/*
 * Builds and returns two components for the Firebase component registrar. The first is registered
 * for FaceMeshDetector and depends on ContextProvider. The second is registered for
 * FaceMeshDetectorImpl and depends on FaceMeshDetector and DetectorOptions.
 */
package com.google.mlkit.vision.facemesh.internal;

import B9.Preconditions;
import B9.Components;

import B9.ComponentHelper;

import T6.ComponentBuilder;
import T6.Component;
import T6.Dependency;

import X8.FaceMeshDetector;
import X8.FaceMeshDetectorImpl;
import X8.ComponentFactories;

import com.google.firebase.components.ComponentRegistrar;

import java.util.List;

import v8.DetectorOptions;
import v8.ContextProvider;

public class FaceMeshRegistrar implements ComponentRegistrar {
  @Override
  public final List getComponents() {
    ComponentBuilder builder =
        Component.b(FaceMeshDetector.class);
    builder.a(Dependency.d(ContextProvider.class));
    builder.g = ComponentFactories.b;
    Component faceMeshDetectorComponent = builder.b();
    ComponentBuilder optionalBuilder =
        Component.b(FaceMeshDetectorImpl.class);
    // This dependency is the type the first component registers, so the second component relies on
    // the first.
    optionalBuilder.a(Dependency.d(FaceMeshDetector.class));
    optionalBuilder.a(Dependency.d(DetectorOptions.class));
    optionalBuilder.g = ComponentFactories.c;
    Component faceMeshDetectorImplComponent = optionalBuilder.b();
    Components unused = ComponentHelper.b;
    // The count 2 passed in the next two calls matches the length of this array.
    Object[] components = {faceMeshDetectorComponent, faceMeshDetectorImplComponent};
    Preconditions.b(2, components);
    return ComponentHelper.j(2, components);
  }
}
