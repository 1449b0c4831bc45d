package com.example.myapplication1.ui.catalog

/** [CatalogViewModel.load] as a stable function reference. */
private class LoadCatalogAction(viewModel: CatalogViewModel) :
    () -> Unit by viewModel::load
