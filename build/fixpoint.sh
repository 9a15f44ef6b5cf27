#!/usr/bin/env bash
# Coordinator's tool: grows the left-out list until what is left compiles (main and tests).
# Usage: build/fixpoint.sh <build dir>   (uses build/excluded-sources.txt of the current folder)
set -u
target=${1:-/tmp/tgt-fix}
for i in $(seq 1 20); do
  mvn -o -q -B test-compile -Dmoji.target="$target" > /tmp/fixpoint.log 2>&1 && { echo "compiles after $i"; exit 0; }
  new=$( { grep -oE "$target/src/[^:]+\.(kt|java)" /tmp/fixpoint.log | sed "s#$target/src/##";
           grep -oE "$target/test-src/src_test_java/[^:]+\.kt" /tmp/fixpoint.log | sed "s#$target/test-src/src_test_java/#src/test/java/#";
           grep -oE "$target/test-src/stubs/[^:]+\.kt" /tmp/fixpoint.log | sed "s#$target/test-src/stubs/#stubs/#"; } | sort -u)
  if [ -z "$new" ]; then echo "fails without a file to leave out: see /tmp/fixpoint.log"; exit 1; fi
  echo "round $i: leaving out $(echo "$new" | wc -l) files"
  printf '%s\n' "$new" >> build/excluded-sources.txt
done
exit 1
