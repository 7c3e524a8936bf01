/*
 * Binds the seven main-menu buttons to their handlers on the given MainMenuActivity. inject looks
 * up each view by id from source through the ButterKnife finder and attaches a debouncing click
 * listener that calls one no-argument handler. reset has nothing to undo because no view fields
 * are stored.
 */
package com.gartalin.app.tectotrak;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MainMenuActivity$$ViewInjector {
    /**
     * Must run after the layout is set, because findRequiredView throws when an id is not found,
     * and its description string names the handler in that error. DebouncingOnClickListener drops
     * further taps across all such listeners until the main thread re-enables them, so a quick
     * double tap opens only one screen.
     */
    public static void inject(ButterKnife.Finder finder, final MainMenuActivity target, Object source) {
        finder.findRequiredView(source, R.id.findings, "method 'onFindingsClick'").setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        target.onFindingsClick();
                    }
                });
        finder.findRequiredView(source, R.id.dt_camera, "method 'onCameraClick'").setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        target.onCameraClick();
                    }
                });
        finder.findRequiredView(source, R.id.resumeSearch, "method 'onResumeSearchClick'").setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        target.onResumeSearchClick();
                    }
                });
        finder.findRequiredView(source, R.id.newSearch, "method 'onNewSearchClick'").setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        target.onNewSearchClick();
                    }
                });
        // The version label acts as a button and calls onInfoClick; in the same way torch calls
        // onTorchClick and connect calls onSaveClick.
        finder.findRequiredView(source, R.id.label_version, "method 'onInfoClick'").setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        target.onInfoClick();
                    }
                });
        finder.findRequiredView(source, R.id.torch, "method 'onTorchClick'").setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        target.onTorchClick();
                    }
                });
        finder.findRequiredView(source, R.id.connect, "method 'onSaveClick'").setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        target.onSaveClick();
                    }
                });
    }

    public static void reset(MainMenuActivity target) {
    }
}
