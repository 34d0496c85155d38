/*
 * Registers two components that are resolved in a chain. PredictorSelector is built from the
 * Context and the full set of PredictorProvider contributions. SmartReplierFactory is built from
 * that PredictorSelector and an ExecutorSelector, so the selector must be resolvable before a
 * replier factory can be made. The factory for each spec is a static member of
 * ReplierComponentFactory.
 */
package com.google.mlkit.nl.smartreply.internal;

import android.content.Context;

import bundled.PredictorProvider;

import com.google.android.gms.internal.mlkit_smart_reply_common.zzt;
import com.google.firebase.components.ComponentRegistrar;

import components.ComponentBuilder;
import components.ComponentSpec;
import components.Requirement;

import execution.ExecutorSelector;

import replier.PredictorSelector;
import replier.ReplierComponentFactory;
import replier.SmartReplierFactory;

import java.util.List;

public class SmartReplyRegistrar implements ComponentRegistrar {
    @Override
    public final List getComponents() {
        ComponentBuilder builder1 = ComponentSpec.builder(PredictorSelector.class);
        builder1.add(Requirement.required(Context.class));
        // setOf gathers every PredictorProvider that was registered into a set, including the one
        // that ThickSmartReplyRegistrar contributes through intoSetBuilder.
        builder1.add(Requirement.setOf(PredictorProvider.class));
        builder1.factory = ReplierComponentFactory.selector;
        ComponentSpec component1 = builder1.build();
        ComponentBuilder builder2 = ComponentSpec.builder(SmartReplierFactory.class);
        // This requirement ties the second component to the first one in the same returned list.
        builder2.add(Requirement.required(PredictorSelector.class));
        builder2.add(Requirement.required(ExecutorSelector.class));
        builder2.factory = ReplierComponentFactory.replier;
        ComponentSpec component2 = builder2.build();
        return zzt.zzj(component1, component2);
    }
}
