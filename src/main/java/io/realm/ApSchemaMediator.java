package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps each model class to its proxy's static helpers by exact class equality. Subclasses of a
 * model are never matched, because equals on Class is identity.
 */
@RealmModule
class ApSchemaMediator extends RealmProxyMediator {

    /**
     * Every model must appear in this set, in getExpectedObjectSchemaInfoMap, and in each if/else
     * chain below. A class added to some of these but not all reaches
     * getMissingProxyClassException, or is left out of the schema.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Initial capacity 23 is rounded up to a 32-slot table with a resize threshold of 24 (32 ×
        // 0.75), so all 23 entries fit without rehashing. Adding a 25th model would trigger one
        // resize.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(23);
        modelClasses.add(net.daldetra.apcore.models.TrailRating.class);
        modelClasses.add(net.daldetra.apcore.models.PhotoRating.class);
        modelClasses.add(net.daldetra.apcore.models.TrailTodo.class);
        modelClasses.add(net.daldetra.apcore.models.GemCheckin.class);
        modelClasses.add(net.daldetra.apcore.models.UserPhoto.class);
        modelClasses.add(net.daldetra.apcore.models.TrailCondition.class);
        modelClasses.add(net.daldetra.apcore.models.GemTodo.class);
        modelClasses.add(net.daldetra.apcore.models.PackageRef.class);
        modelClasses.add(net.daldetra.apcore.models.TrailConditionReport.class);
        modelClasses.add(net.daldetra.apcore.models.ApUser.class);
        modelClasses.add(net.daldetra.apcore.models.Trail.class);
        modelClasses.add(net.daldetra.apcore.models.Symbol.class);
        modelClasses.add(net.daldetra.apcore.models.CampgroundActivity.class);
        modelClasses.add(net.daldetra.apcore.models.Gem.class);
        modelClasses.add(net.daldetra.apcore.models.Campsite.class);
        modelClasses.add(net.daldetra.apcore.models.TrailCheckin.class);
        modelClasses.add(net.daldetra.apcore.models.Comment.class);
        modelClasses.add(net.daldetra.apcore.models.Area.class);
        modelClasses.add(net.daldetra.apcore.models.Photo.class);
        modelClasses.add(net.daldetra.apcore.models.Track.class);
        modelClasses.add(net.daldetra.apcore.models.GemRating.class);
        modelClasses.add(net.daldetra.apcore.models.CampgroundFeature.class);
        modelClasses.add(net.daldetra.apcore.models.Campground.class);
        // The set is wrapped once and shared by every getModelClasses call. Callers cannot add or
        // remove models; a mutation attempt throws UnsupportedOperationException.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new mutable map is built on each call, so the caller owns it and changes to it do not
        // affect later calls. Capacity 23 gives a 32-slot table with threshold 24, which holds all
        // entries without resizing.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(23);
        map.put(net.daldetra.apcore.models.TrailRating.class, TrailRatingRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.PhotoRating.class, PhotoRatingRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.TrailTodo.class, TrailTodoRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.GemCheckin.class, GemCheckinRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.UserPhoto.class, UserPhotoRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.TrailCondition.class, TrailConditionRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.GemTodo.class, GemTodoRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.PackageRef.class, PackageRefRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.TrailConditionReport.class, TrailConditionReportRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.ApUser.class, ApUserRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.Trail.class, TrailRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.Symbol.class, SymbolRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.CampgroundActivity.class, CampgroundActivityRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.Gem.class, GemRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.Campsite.class, CampsiteRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.TrailCheckin.class, TrailCheckinRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.Comment.class, CommentRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.Area.class, AreaRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.Photo.class, PhotoRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.Track.class, TrackRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.GemRating.class, GemRatingRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.CampgroundFeature.class, CampgroundFeatureRealmProxy.getExpectedObjectSchemaInfo());
        map.put(net.daldetra.apcore.models.Campground.class, CampgroundRealmProxy.getExpectedObjectSchemaInfo());
        return map;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo osSchemaInfo) {
        // checkClass runs before any comparison, so its checks apply even to classes listed below.
        // A class that passes it but has no branch falls through to the missing-proxy exception.
        checkClass(clazz);
        // Exact equals comparison, so the order of branches does not affect the result; each class
        // matches at most one branch.
        if (clazz.equals(net.daldetra.apcore.models.TrailRating.class)) {
            return TrailRatingRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.PhotoRating.class)) {
            return PhotoRatingRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.TrailTodo.class)) {
            return TrailTodoRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.GemCheckin.class)) {
            return GemCheckinRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.UserPhoto.class)) {
            return UserPhotoRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.TrailCondition.class)) {
            return TrailConditionRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.GemTodo.class)) {
            return GemTodoRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.PackageRef.class)) {
            return PackageRefRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.TrailConditionReport.class)) {
            return TrailConditionReportRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.ApUser.class)) {
            return ApUserRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.Trail.class)) {
            return TrailRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.Symbol.class)) {
            return SymbolRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.CampgroundActivity.class)) {
            return CampgroundActivityRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.Gem.class)) {
            return GemRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.Campsite.class)) {
            return CampsiteRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.TrailCheckin.class)) {
            return TrailCheckinRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.Comment.class)) {
            return CommentRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.Area.class)) {
            return AreaRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.Photo.class)) {
            return PhotoRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.Track.class)) {
            return TrackRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.GemRating.class)) {
            return GemRatingRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.CampgroundFeature.class)) {
            return CampgroundFeatureRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(net.daldetra.apcore.models.Campground.class)) {
            return CampgroundRealmProxy.createColumnInfo(osSchemaInfo);
        } else {
            // Reached only for a class that passed checkClass but is not one of the 23 handled
            // models.
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        // Same dispatch order and same checkClass precondition as createColumnInfo; the returned
        // names must stay consistent with MODEL_CLASSES.
        checkClass(clazz);
        if (clazz.equals(net.daldetra.apcore.models.TrailRating.class)) {
            // These literals are the schema-level class names. Renaming the Java class does not
            // change them, and changing a literal refers to a different stored class.
            return "TrailRating";
        } else if (clazz.equals(net.daldetra.apcore.models.PhotoRating.class)) {
            return "PhotoRating";
        } else if (clazz.equals(net.daldetra.apcore.models.TrailTodo.class)) {
            return "TrailTodo";
        } else if (clazz.equals(net.daldetra.apcore.models.GemCheckin.class)) {
            return "GemCheckin";
        } else if (clazz.equals(net.daldetra.apcore.models.UserPhoto.class)) {
            return "UserPhoto";
        } else if (clazz.equals(net.daldetra.apcore.models.TrailCondition.class)) {
            return "TrailCondition";
        } else if (clazz.equals(net.daldetra.apcore.models.GemTodo.class)) {
            return "GemTodo";
        } else if (clazz.equals(net.daldetra.apcore.models.PackageRef.class)) {
            return "PackageRef";
        } else if (clazz.equals(net.daldetra.apcore.models.TrailConditionReport.class)) {
            return "TrailConditionReport";
        } else if (clazz.equals(net.daldetra.apcore.models.ApUser.class)) {
            return "ApUser";
        } else if (clazz.equals(net.daldetra.apcore.models.Trail.class)) {
            return "Trail";
        } else if (clazz.equals(net.daldetra.apcore.models.Symbol.class)) {
            return "Symbol";
        } else if (clazz.equals(net.daldetra.apcore.models.CampgroundActivity.class)) {
            return "CampgroundActivity";
        } else if (clazz.equals(net.daldetra.apcore.models.Gem.class)) {
            return "Gem";
        } else if (clazz.equals(net.daldetra.apcore.models.Campsite.class)) {
            return "Campsite";
        } else if (clazz.equals(net.daldetra.apcore.models.TrailCheckin.class)) {
            return "TrailCheckin";
        } else if (clazz.equals(net.daldetra.apcore.models.Comment.class)) {
            return "Comment";
        } else if (clazz.equals(net.daldetra.apcore.models.Area.class)) {
            return "Area";
        } else if (clazz.equals(net.daldetra.apcore.models.Photo.class)) {
            return "Photo";
        } else if (clazz.equals(net.daldetra.apcore.models.Track.class)) {
            return "Track";
        } else if (clazz.equals(net.daldetra.apcore.models.GemRating.class)) {
            return "GemRating";
        } else if (clazz.equals(net.daldetra.apcore.models.CampgroundFeature.class)) {
            return "CampgroundFeature";
        } else if (clazz.equals(net.daldetra.apcore.models.Campground.class)) {
            return "Campground";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object value, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // Object context is per thread and is filled before the proxy is constructed, so the new
        // proxy is created with this realm, row and column info. The finally block clears it on
        // every exit, so a later call on the same thread never sees stale values.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // value must be a BaseRealm. Any other type throws ClassCastException here, inside the
            // try, so the finally block still clears the context even though set never ran.
            objectContext.set((BaseRealm) value, row, columnInfo, acceptDefaultValue, excludeFields);
            // Runs after the context is set, so a rejected class still passes through the finally
            // block and leaves the context cleared.
            checkClass(clazz);
            if (clazz.equals(net.daldetra.apcore.models.TrailRating.class)) {
                // The proxy is a subclass of the model class, so the cast to E succeeds for the
                // matching branch.
                return clazz.cast(new TrailRatingRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.PhotoRating.class)) {
                return clazz.cast(new PhotoRatingRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.TrailTodo.class)) {
                return clazz.cast(new TrailTodoRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.GemCheckin.class)) {
                return clazz.cast(new GemCheckinRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.UserPhoto.class)) {
                return clazz.cast(new UserPhotoRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.TrailCondition.class)) {
                return clazz.cast(new TrailConditionRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.GemTodo.class)) {
                return clazz.cast(new GemTodoRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.PackageRef.class)) {
                return clazz.cast(new PackageRefRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.TrailConditionReport.class)) {
                return clazz.cast(new TrailConditionReportRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.ApUser.class)) {
                return clazz.cast(new ApUserRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.Trail.class)) {
                return clazz.cast(new TrailRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.Symbol.class)) {
                return clazz.cast(new SymbolRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.CampgroundActivity.class)) {
                return clazz.cast(new CampgroundActivityRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.Gem.class)) {
                return clazz.cast(new GemRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.Campsite.class)) {
                return clazz.cast(new CampsiteRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.TrailCheckin.class)) {
                return clazz.cast(new TrailCheckinRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.Comment.class)) {
                return clazz.cast(new CommentRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.Area.class)) {
                return clazz.cast(new AreaRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.Photo.class)) {
                return clazz.cast(new PhotoRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.Track.class)) {
                return clazz.cast(new TrackRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.GemRating.class)) {
                return clazz.cast(new GemRatingRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.CampgroundFeature.class)) {
                return clazz.cast(new CampgroundFeatureRealmProxy());
            } else if (clazz.equals(net.daldetra.apcore.models.Campground.class)) {
                return clazz.cast(new CampgroundRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Runs after a normal return and after any throw from the cast, checkClass or the
            // missing-proxy branch. Moving construction outside the try would leave the context
            // filled when a call fails.
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // Returns the same shared, unmodifiable instance on every call; no copy is made.
        return MODEL_CLASSES;
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(net.daldetra.apcore.models.TrailRating.class)) {
            // getColumnInfo returns the base ColumnInfo type. The cast to the per-model subtype
            // assumes the schema was built through createColumnInfo for the same class, and it
            // throws ClassCastException if the two disagree.
            return clazz.cast(TrailRatingRealmProxy.copyOrUpdate(realm, (TrailRatingRealmProxy.TrailRatingColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.TrailRating.class), (net.daldetra.apcore.models.TrailRating) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.PhotoRating.class)) {
            return clazz.cast(PhotoRatingRealmProxy.copyOrUpdate(realm, (PhotoRatingRealmProxy.PhotoRatingColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.PhotoRating.class), (net.daldetra.apcore.models.PhotoRating) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.TrailTodo.class)) {
            return clazz.cast(TrailTodoRealmProxy.copyOrUpdate(realm, (TrailTodoRealmProxy.TrailTodoColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.TrailTodo.class), (net.daldetra.apcore.models.TrailTodo) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.GemCheckin.class)) {
            return clazz.cast(GemCheckinRealmProxy.copyOrUpdate(realm, (GemCheckinRealmProxy.GemCheckinColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.GemCheckin.class), (net.daldetra.apcore.models.GemCheckin) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.UserPhoto.class)) {
            return clazz.cast(UserPhotoRealmProxy.copyOrUpdate(realm, (UserPhotoRealmProxy.UserPhotoColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.UserPhoto.class), (net.daldetra.apcore.models.UserPhoto) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.TrailCondition.class)) {
            return clazz.cast(TrailConditionRealmProxy.copyOrUpdate(realm, (TrailConditionRealmProxy.TrailConditionColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.TrailCondition.class), (net.daldetra.apcore.models.TrailCondition) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.GemTodo.class)) {
            return clazz.cast(GemTodoRealmProxy.copyOrUpdate(realm, (GemTodoRealmProxy.GemTodoColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.GemTodo.class), (net.daldetra.apcore.models.GemTodo) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.PackageRef.class)) {
            return clazz.cast(PackageRefRealmProxy.copyOrUpdate(realm, (PackageRefRealmProxy.PackageRefColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.PackageRef.class), (net.daldetra.apcore.models.PackageRef) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.TrailConditionReport.class)) {
            return clazz.cast(TrailConditionReportRealmProxy.copyOrUpdate(realm, (TrailConditionReportRealmProxy.TrailConditionReportColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.TrailConditionReport.class), (net.daldetra.apcore.models.TrailConditionReport) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.ApUser.class)) {
            return clazz.cast(ApUserRealmProxy.copyOrUpdate(realm, (ApUserRealmProxy.ApUserColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.ApUser.class), (net.daldetra.apcore.models.ApUser) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.Trail.class)) {
            return clazz.cast(TrailRealmProxy.copyOrUpdate(realm, (TrailRealmProxy.TrailColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.Trail.class), (net.daldetra.apcore.models.Trail) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.Symbol.class)) {
            return clazz.cast(SymbolRealmProxy.copyOrUpdate(realm, (SymbolRealmProxy.SymbolColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.Symbol.class), (net.daldetra.apcore.models.Symbol) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.CampgroundActivity.class)) {
            return clazz.cast(CampgroundActivityRealmProxy.copyOrUpdate(realm, (CampgroundActivityRealmProxy.CampgroundActivityColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.CampgroundActivity.class), (net.daldetra.apcore.models.CampgroundActivity) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.Gem.class)) {
            return clazz.cast(GemRealmProxy.copyOrUpdate(realm, (GemRealmProxy.GemColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.Gem.class), (net.daldetra.apcore.models.Gem) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.Campsite.class)) {
            return clazz.cast(CampsiteRealmProxy.copyOrUpdate(realm, (CampsiteRealmProxy.CampsiteColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.Campsite.class), (net.daldetra.apcore.models.Campsite) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.TrailCheckin.class)) {
            return clazz.cast(TrailCheckinRealmProxy.copyOrUpdate(realm, (TrailCheckinRealmProxy.TrailCheckinColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.TrailCheckin.class), (net.daldetra.apcore.models.TrailCheckin) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.Comment.class)) {
            return clazz.cast(CommentRealmProxy.copyOrUpdate(realm, (CommentRealmProxy.CommentColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.Comment.class), (net.daldetra.apcore.models.Comment) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.Area.class)) {
            return clazz.cast(AreaRealmProxy.copyOrUpdate(realm, (AreaRealmProxy.AreaColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.Area.class), (net.daldetra.apcore.models.Area) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.Photo.class)) {
            return clazz.cast(PhotoRealmProxy.copyOrUpdate(realm, (PhotoRealmProxy.PhotoColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.Photo.class), (net.daldetra.apcore.models.Photo) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.Track.class)) {
            return clazz.cast(TrackRealmProxy.copyOrUpdate(realm, (TrackRealmProxy.TrackColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.Track.class), (net.daldetra.apcore.models.Track) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.GemRating.class)) {
            return clazz.cast(GemRatingRealmProxy.copyOrUpdate(realm, (GemRatingRealmProxy.GemRatingColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.GemRating.class), (net.daldetra.apcore.models.GemRating) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.CampgroundFeature.class)) {
            return clazz.cast(CampgroundFeatureRealmProxy.copyOrUpdate(realm, (CampgroundFeatureRealmProxy.CampgroundFeatureColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.CampgroundFeature.class), (net.daldetra.apcore.models.CampgroundFeature) obj, update, cache, flags));
        } else if (clazz.equals(net.daldetra.apcore.models.Campground.class)) {
            return clazz.cast(CampgroundRealmProxy.copyOrUpdate(realm, (CampgroundRealmProxy.CampgroundColumnInfo) realm.getSchema().getColumnInfo(net.daldetra.apcore.models.Campground.class), (net.daldetra.apcore.models.Campground) obj, update, cache, flags));
        } else {
            // Reached for any class not listed, including a proxy whose superclass is not one of
            // these models.
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // realmObject is a generated proxy, so its superclass is the model class
        @SuppressWarnings("unchecked") final Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(net.daldetra.apcore.models.TrailRating.class)) {
            // Copying starts at depth 0. maxDepth is passed on as the limit, and cache is shared
            // across the whole copy so an object reached twice maps to the same detached instance.
            return clazz.cast(TrailRatingRealmProxy.createDetachedCopy((net.daldetra.apcore.models.TrailRating) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.PhotoRating.class)) {
            return clazz.cast(PhotoRatingRealmProxy.createDetachedCopy((net.daldetra.apcore.models.PhotoRating) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.TrailTodo.class)) {
            return clazz.cast(TrailTodoRealmProxy.createDetachedCopy((net.daldetra.apcore.models.TrailTodo) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.GemCheckin.class)) {
            return clazz.cast(GemCheckinRealmProxy.createDetachedCopy((net.daldetra.apcore.models.GemCheckin) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.UserPhoto.class)) {
            return clazz.cast(UserPhotoRealmProxy.createDetachedCopy((net.daldetra.apcore.models.UserPhoto) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.TrailCondition.class)) {
            return clazz.cast(TrailConditionRealmProxy.createDetachedCopy((net.daldetra.apcore.models.TrailCondition) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.GemTodo.class)) {
            return clazz.cast(GemTodoRealmProxy.createDetachedCopy((net.daldetra.apcore.models.GemTodo) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.PackageRef.class)) {
            return clazz.cast(PackageRefRealmProxy.createDetachedCopy((net.daldetra.apcore.models.PackageRef) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.TrailConditionReport.class)) {
            return clazz.cast(TrailConditionReportRealmProxy.createDetachedCopy((net.daldetra.apcore.models.TrailConditionReport) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.ApUser.class)) {
            return clazz.cast(ApUserRealmProxy.createDetachedCopy((net.daldetra.apcore.models.ApUser) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.Trail.class)) {
            return clazz.cast(TrailRealmProxy.createDetachedCopy((net.daldetra.apcore.models.Trail) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.Symbol.class)) {
            return clazz.cast(SymbolRealmProxy.createDetachedCopy((net.daldetra.apcore.models.Symbol) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.CampgroundActivity.class)) {
            return clazz.cast(CampgroundActivityRealmProxy.createDetachedCopy((net.daldetra.apcore.models.CampgroundActivity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.Gem.class)) {
            return clazz.cast(GemRealmProxy.createDetachedCopy((net.daldetra.apcore.models.Gem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.Campsite.class)) {
            return clazz.cast(CampsiteRealmProxy.createDetachedCopy((net.daldetra.apcore.models.Campsite) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.TrailCheckin.class)) {
            return clazz.cast(TrailCheckinRealmProxy.createDetachedCopy((net.daldetra.apcore.models.TrailCheckin) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.Comment.class)) {
            return clazz.cast(CommentRealmProxy.createDetachedCopy((net.daldetra.apcore.models.Comment) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.Area.class)) {
            return clazz.cast(AreaRealmProxy.createDetachedCopy((net.daldetra.apcore.models.Area) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.Photo.class)) {
            return clazz.cast(PhotoRealmProxy.createDetachedCopy((net.daldetra.apcore.models.Photo) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.Track.class)) {
            return clazz.cast(TrackRealmProxy.createDetachedCopy((net.daldetra.apcore.models.Track) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.GemRating.class)) {
            return clazz.cast(GemRatingRealmProxy.createDetachedCopy((net.daldetra.apcore.models.GemRating) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.CampgroundFeature.class)) {
            return clazz.cast(CampgroundFeatureRealmProxy.createDetachedCopy((net.daldetra.apcore.models.CampgroundFeature) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(net.daldetra.apcore.models.Campground.class)) {
            return clazz.cast(CampgroundRealmProxy.createDetachedCopy((net.daldetra.apcore.models.Campground) realmObject, 0, maxDepth, cache));
        } else {
            // Also reached when an unmanaged model instance is passed, since its superclass is not
            // a listed model.
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        // Constant result; no per-class or per-call state is consulted.
        return true;
    }
}
