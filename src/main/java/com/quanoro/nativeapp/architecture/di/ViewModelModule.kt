/*
 * Declares an empty module that contributes no bindings to the graph.
 */
package com.quanoro.nativeapp.architecture.di

import dagger.Module

@Module
object ViewModelModule
