/* Stand-in for Paper's org.bukkit.entity.ArmorStand: the members ForgeHUD calls. */
package org.bukkit.entity;

import org.bukkit.util.EulerAngle;

public interface ArmorStand extends LivingEntity {
    void setRightArmPose(EulerAngle pose);
    void setLeftArmPose(EulerAngle pose);
    void setBodyPose(EulerAngle pose);
    void setRightLegPose(EulerAngle pose);
    void setLeftLegPose(EulerAngle pose);
    void setMarker(boolean marker);
    void setBasePlate(boolean plate);
    void setArms(boolean arms);
}
