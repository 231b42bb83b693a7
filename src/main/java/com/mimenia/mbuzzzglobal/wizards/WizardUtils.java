/*
 * Resolves the account wizard for a wizard id. Every lookup returns the distribution's own
 * WizardInfo from CustomDistribution, whatever the id. WizardInfo is a plain holder for a wizard's
 * id, label, icon resource, priority, countries, generic and world flags, and implementing class.
 */
package com.mimenia.mbuzzzglobal.wizards;

import com.mimenia.mbuzzzglobal.utils.CustomDistribution;

import java.util.Locale;

public class WizardUtils {

    public static class WizardInfo {
        public String id;
        public String label;
        public int icon;
        public int priority;
        public Locale[] countries;
        public boolean isGeneric;
        public boolean isWorld;
        public Class<?> classObject;

        public WizardInfo(String aId, String aLabel, int aIcon, int aPriority, Locale[] aCountries,
                boolean aIsGeneric, boolean aIsWorld, Class<?> aClass) {
            id = aId;
            label = aLabel;
            icon = aIcon;
            priority = aPriority;
            countries = aCountries;
            isGeneric = aIsGeneric;
            isWorld = aIsWorld;
            classObject = aClass;
        }
    }

    /** This distribution ships a single wizard, its own, which serves every wizard id. */
    public static WizardInfo getWizardClass(String wizardId) {
        // The wizardId argument is not read; every id maps to the same WizardInfo.
        return CustomDistribution.getCustomDistributionWizard();
    }

    public static int getWizardIconRes(String wizardId) {
        // The id passed in does not change the result, so every wizard id gets the icon resource
        // of the distribution's wizard.
        return getWizardClass(wizardId).icon;
    }
}
