package com.example.myapplication1.ui.catalog

/** [CatalogViewModel.load] as a stable function reference. */
private class LoadCatalogAction(viewModel: CatalogViewModel) :
    kotlin.jvm.functions.Function0<kotlin.Unit> by viewModel::load
