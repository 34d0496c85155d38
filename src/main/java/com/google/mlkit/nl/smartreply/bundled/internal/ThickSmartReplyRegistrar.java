/*
 * Registers one PredictorProvider component with into-set semantics, so it joins the set of
 * providers that other registrars can require. Its instance comes from an IndexedComponentFactory
 * built with the argument 16, and the built spec is returned in the list from zzo.zzh.
 */
package com.google.mlkit.nl.smartreply.bundled.internal;

import bundled.PredictorProvider;

import com.google.android.gms.internal.mlkit_smart_reply_bundled.zzo;
import com.google.firebase.components.ComponentRegistrar;

import components.ComponentBuilder;
import components.ComponentSpec;

import factories.IndexedComponentFactory;

import java.util.List;

public class ThickSmartReplyRegistrar implements ComponentRegistrar {
    @Override
    public final List getComponents() {
        IndexedComponentFactory factory = new IndexedComponentFactory(16);
        ComponentBuilder builder = ComponentSpec.intoSetBuilder(PredictorProvider.class);
        builder.factory = factory;
        return zzo.zzh(builder.build());
    }
}
