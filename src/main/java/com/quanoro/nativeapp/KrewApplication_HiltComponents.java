/*
 * Declares the Dagger component tree Hilt uses to inject this app. One application-wide component
 * sits at the root, with activity-retained, view-model, activity, fragment, service and view
 * components beneath it. Each parent reaches a child only through a small module that lists the
 * child under subcomponents and binds the child's Builder to the matching Hilt builder interface,
 * so a child can only be built from an existing parent. Scope annotations cache same-scoped
 * bindings once per component instance. Hilt's component managers cast a component to the
 * entry-point interfaces it implements to get an injector or a builder.
 */
package com.quanoro.nativeapp;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.quanoro.nativeapp.architecture.di.AppModule;
import com.quanoro.nativeapp.architecture.di.DatabaseModule;
import com.quanoro.nativeapp.architecture.di.ImageModule;
import com.quanoro.nativeapp.architecture.di.NetworkModule;
import com.quanoro.nativeapp.architecture.di.RepositoryModule;
import com.quanoro.nativeapp.architecture.di.ViewModelModule;
import com.quanoro.nativeapp.architecture.presentation.call.CallViewModel_HiltModules;
import com.quanoro.nativeapp.architecture.presentation.chat.ChatFragment_GeneratedInjector;
import com.quanoro.nativeapp.architecture.presentation.chat.ChatViewModel_HiltModules;
import com.quanoro.nativeapp.architecture.presentation.chatlist.ChatListFragment_GeneratedInjector;
import com.quanoro.nativeapp.architecture.presentation.chatlist.ChatListViewModel_HiltModules;
import com.quanoro.nativeapp.architecture.sync.ChatSyncWorker_HiltModule;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Holds the nested component types and has no state of its own.
 */
public final class KrewApplication_HiltComponents {
/**
 * Private, so no instance is ever made; only the nested types are used.
 */
private KrewApplication_HiltComponents() {
  }

  /**
   * The root component, one per application. Implementing KrewApplication_GeneratedInjector lets
   * it fill the application's fields, and the two builder entry points let Hilt get
   * ActivityRetainedC and ServiceC builders from it. Installing ActivityRetainedCBuilderModule and
   * ServiceCBuilderModule is what makes those two its direct children; removing either leaves that
   * child unreachable.
   */
  @Singleton
  @Component(
      modules = { AppModule.class, ApplicationContextModule.class, ChatSyncWorker_HiltModule.class, DatabaseModule.class, HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class, HiltWrapper_WorkerFactoryModule.class, ImageModule.class, ActivityRetainedCBuilderModule.class, ServiceCBuilderModule.class, NetworkModule.class, RepositoryModule.class, ViewModelModule.class }
  )
  public abstract static class SingletonC implements KrewApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Makes ServiceC a child of the component that installs this module, here SingletonC.
   */
  @Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * A request for ServiceComponentBuilder receives ServiceC.Builder; each builder module below
     * repeats this pattern for its own child.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  @Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, not SingletonC, so an ActivityC can only be built inside an
   * existing retained component.
   */
  @Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Parent of ActivityC and ViewModelC through the two builder modules in its list. The KeyModules
   * of CallViewModel, ChatListViewModel and ChatViewModel are installed here, while their
   * BindsModules are installed in ViewModelC. The set of view models is therefore known at this
   * level, but their instances are built in ViewModelC.
   */
  @ActivityRetainedScoped
  @Subcomponent(
      modules = { CallViewModel_HiltModules.KeyModule.class, ChatListViewModel_HiltModules.KeyModule.class, ChatViewModel_HiltModules.KeyModule.class, HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class, HiltWrapper_SavedStateHandleModule.class, ActivityCBuilderModule.class, ViewModelCBuilderModule.class }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Installed in ActivityRetainedC, so a ViewModelC sees retained and singleton bindings but none
   * from an activity or fragment.
   */
  @Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  @ViewModelScoped
  @Subcomponent(
      modules = { CallViewModel_HiltModules.BindsModule.class, ChatListViewModel_HiltModules.BindsModule.class, ChatViewModel_HiltModules.BindsModule.class, HiltWrapper_HiltViewModelFactory_ViewModelModule.class }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * One per activity. Implementing MainActivity_GeneratedInjector means MainActivity is injected
   * from here and can use retained and singleton bindings. It is the parent of FragmentC and
   * ViewC, and its entry points expose the default view model factories and the fragment and view
   * builders.
   */
  @ActivityScoped
  @Subcomponent(
      modules = { HiltWrapper_ActivityModule.class, HiltWrapper_DefaultViewModelFactories_ActivityModule.class, FragmentCBuilderModule.class, ViewCBuilderModule.class }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installed in ActivityC, so fragments see their host activity's bindings.
   */
  @Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so views built here see activity bindings but no fragment ones.
   */
  @Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * One per fragment. ChatFragment and ChatListFragment are both injected from it, which is why it
   * implements both injector interfaces. Its only module makes ViewWithFragmentC its child, and
   * the view-with-fragment entry point lets Hilt build that child from a fragment.
   */
  @FragmentScoped
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements ChatFragment_GeneratedInjector,
      ChatListFragment_GeneratedInjector,
      FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  @Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Child of ActivityC for views hosted directly by an activity; it installs no modules, so it
   * adds no bindings of its own.
   */
  @ViewScoped
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }  }

  @ViewScoped
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }  }

  /**
   * Child of SingletonC, one per service; it installs no modules, so a service gets only what
   * SingletonC provides.
   */
  @ServiceScoped
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }  }
}
