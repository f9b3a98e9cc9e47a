#!/usr/bin/env bash
# Puts the classes of the AndroidX AARs where plain Maven can use them: each AAR the build needs is
# fetched into .aar-repo (a local Maven repository, git-ignored), its classes.jar extracted beside it
# as <artifactId>-<version>.jar, and a build extension (.aar-repo/local/build/aar-type/1) lets Maven
# put typed and untyped AAR references on the class paths. Run before the first `mvn` (.ci/run does).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
REPO=$ROOT/.aar-repo
mkdir -p "$REPO"

EXT=$REPO/local/build/aar-type/1
if [ ! -f "$EXT/aar-type-1.jar" ]; then
  tmp=$(mktemp -d); mkdir -p "$tmp/META-INF/plexus" "$EXT"
  cat > "$tmp/META-INF/plexus/components.xml" <<'XML'
<component-set><components><component>
  <role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
  <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
  <configuration><type>aar</type><extension>jar</extension><language>java</language><addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
XML
  (cd "$tmp" && jar cf "$EXT/aar-type-1.jar" META-INF)
  cat > "$EXT/aar-type-1.pom" <<'XML'
<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId><artifactId>aar-type</artifactId><version>1</version></project>
XML
  rm -rf "$tmp"
fi

write_metadata() {
  find "$REPO" -name '*.pom' -printf '%h\n' | xargs -r -n1 dirname | sort -u | while read -r dir; do
    g=$(realpath --relative-to="$REPO" "$(dirname "$dir")" | tr / .); a=$(basename "$dir")
    { echo "<metadata><groupId>$g</groupId><artifactId>$a</artifactId><versioning><versions>"
      for v in $(ls "$dir"); do [ -d "$dir/$v" ] && echo "<version>$v</version>"; done
      echo "</versions></versioning></metadata>"; } > "$dir/maven-metadata.xml"
  done
}

for round in 1 2 3 4 5 6; do
  out=$(mvn -B -f "$ROOT/pom.xml" dependency:resolve dependency:resolve-plugins 2>&1 || true)
  missing=$(grep -iE 'could not be resolved|Could not find artifact|Missing|was not found in' <<<"$out" | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[A-Za-z0-9_.-]+' | grep '^androidx\.\|^com\.google\.android' | sort -u || true)
  if [ -z "$missing" ]; then
    if grep -q "BUILD SUCCESS" <<<"$out"; then echo "AARs ready in $REPO"; exit 0; fi
    echo "$out" | tail -40; exit 1
  fi
  echo "round $round: fetching $(wc -l <<<"$missing") AARs"
  tmp=$(mktemp -d)
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a t v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done <<<"$missing"
    echo '</dependencies></project>'; } > "$tmp/pom.xml"
  mvn -B -q -f "$tmp/pom.xml" dependency:copy-dependencies -Dmdep.useRepositoryLayout=true -Dmdep.copyPom=true -DoutputDirectory="$REPO"
  rm -rf "$tmp"
  find "$REPO" -name '*.aar' | while read -r aar; do
    jar=${aar%.aar}.jar
    [ -f "$jar" ] && continue
    d=$(mktemp -d); (cd "$d" && unzip -q -o "$aar" classes.jar 2>/dev/null || true)
    if [ -f "$d/classes.jar" ]; then mv "$d/classes.jar" "$jar"; else (cd "$d" && mkdir -p e && jar cf "$jar" -C e .); fi
    rm -rf "$d"
  done
  write_metadata
done
echo "AARs still missing after 6 rounds"; exit 1
