// Stand-in for GeckoLib: a model file as read from JSON (its contents are not kept here).
package software.bernie.geckolib.loading.json.raw;

public class Model {
}
