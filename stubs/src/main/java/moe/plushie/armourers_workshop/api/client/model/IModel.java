// Stand-in for Armourer's Workshop (not installed here): a model skins are drawn on.
package moe.plushie.armourers_workshop.api.client.model;

public interface IModel {
}
